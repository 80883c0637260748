/*
 * Holds the access feature names for entity types, entity instances, tags, relations, search, sync
 * topics, trees, reports and dashboards as public string constants, so permission checks and
 * registrations share one spelling. The class only carries constants and has no behavior.
 */
package ir.galnemex.commons.cm.core.feature;

public class FeatureNames {
	public static final String ENTITY_TYPE_ADD_FEATURE = "entity_type_add";
	public static final String ENTITY_TYPE_DELETE_FEATURE = "entity_type_delete";
	public static final String ENTITY_TYPE_EDIT_FEATURE = "entity_type_edit";
	public static final String ENTITY_TYPE_READ_FEATURE = "entity_type_read";
	public static final String ENTITY_TYPE_COPY_FEATURE = "entity_type_copy";
	public static final String ENUM_TYPE_MANAGER = "see_enum_type_management";
	/**
	 * Values here mix camelCase, snake_case and upper case and need not echo the constant name
	 * (ACCESS_TO_ALL_ENTITY_INSTNCES_FEATURE is "allEntitiesManager"), so always use the constant
	 * rather than retyping the text.
	 */
	public static final String HAS_ACCESS_TO_DELETED_ENTITIES_FEATURE = "hasAccessToDeletedEntities";
	public static final String ACCESS_TO_ALL_ENTITY_INSTNCES_FEATURE = "allEntitiesManager";
	/**
	 * These four values end in an underscore and are named as prefixes rather than complete
	 * features; "read_tag", "read_relation" and "read_tree" below begin with the same "read_"
	 * text, so keep that overlap in mind when adding names.
	 */
	public static final String FEATURE_ENTITY_INSTNACE_PREFIX_READ = "read_";
	public static final String FEATURE_ENTITY_INSTNACE_PREFIX_CREATE = "create_";
	public static final String FEATURE_ENTITY_INSTNACE_PREFIX_UPDATE = "update_";
	public static final String FEATURE_ENTITY_INSTNACE_PREFIX_DELETE = "delete_";
	public static final String DB_FULL_REPORT_ACCESS_FEATURE = "DB_FULL_REPORT_ACCESS";

	public static final String FEATURE_VIEW_HISTORY_DIFF = "diffViewer";
	/**
	 * The restore feature is named "entity_version_revert", which does not match the constant's
	 * wording.
	 */
	public static final String FEATURE_RESTORE_HISTORY_DIFF = "entity_version_revert";
	public static final String FEATURE_TAG_EDIT = "edit_tag";
	public static final String FEATURE_TAG_DELETE = "delete_tag";
	public static final String FEATURE_TAG_READ = "read_tag";
	public static final String FEATURE_TAG_ADD = "add_tag";
	/**
	 * The search features use upper-case values, unlike the tag features above them.
	 */
	public static final String FEATURE_IR_SEARCH_ENTITY_INSTANCES = "IR_SEARCH_ENTITY_INSTANCES";
	public static final String FEATURE_IR_SEARCH_ENTITY_TYPES = "IR_SEARCH_ENTITY_TYPES";
	public static final String FEATURE_IR_SEARCH_RE_INDEX = "IR_SEARCH_RE_INDEX";
	public static final String FEATURE_IR_SEARCH_SEE_RAW_DATA = "IR_SEARCH_SEE_RAW_DATA";

	public static final String SYNC_TOPIC_EDIT = "sync_topic_edit";
	public static final String SYNC_TOPIC_READ = "sync_topic_read";
	public static final String SYNC_TOPIC_DELETE = "sync_topic_delete";
	public static final String SYNC_TOPIC_ADD = "sync_topic_add";
	public static final String HAS_ACCESS_TO_DELETED_TOPICS_FEATURE = "hasAccessToDeletedTopics";

	public static final String ANALYSIS_REPORTS_VIEWER = "analysisReportsViewer";

	/**
	 * This value is "COPY_TREE" in upper case, while the other tree features are lower-case
	 * snake_case.
	 */
	public static final String HAS_ACCESS_TO_COPY_TREE = "COPY_TREE";
	public static final String FEATURE_READ_TREE = "read_tree";
	public static final String FEATURE_UPDATE_TREE = "update_tree";
	public static final String FEATURE_CREATE_TREE = "create_tree";
	public static final String FEATURE_DELETE_TREE = "delete_tree";
	public static final String EXPORT_TOPIC_TREE = "export_topic_tree";

	public static final String FEATURE_RELATION_EDIT = "edit_relation";
	public static final String FEATURE_RELATION_DELETE = "delete_relation";
	public static final String FEATURE_RELATION_READ = "read_relation";
	public static final String FEATURE_RELATION_ADD = "add_relation";

	public static final String SEE_SYSTEMATIC_DASHBOARD_PAGE = "see_systematic_dashboard_page";
	public static final String SEE_ANALYTIC_DASHBOARD_PAGE = "see_analytic_dashboard_page";

}
