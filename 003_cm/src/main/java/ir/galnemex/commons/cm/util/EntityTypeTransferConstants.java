package ir.galnemex.commons.cm.util;

/**
 * Shared JSON property names and file conventions for entity type transfer. The importer extends
 * this class to use them unqualified.
 */
public abstract class EntityTypeTransferConstants {

	/**
	 * Encoding used when reading the JSON schema file and the snapshot file named in an entity
	 * type entry.
	 */
	protected static final String FILE_ENCODING = "UTF-8";
	/**
	 * Directory, next to the entity type info file, that holds the icon files named by iconName.
	 */
	protected static final String FILES_DIRECTORY_NAME = "files";

	/**
	 * JSON property name for enums field in entityTypeInfoJson. This property
	 * is directly in root of entityTypeInfoJson.
	 */
	protected static final String ENTITY_TYPE_INFO_PROPERTY__ENUMS = "enums";

	/**
	 * JSON property name for entityTypes field in entityTypeInfoJson. This
	 * property is directly in root of entityTypeInfoJson.
	 */
	protected static final String ENTITY_TYPE_INFO_PROPERTY__ENTITY_TYPES = "entityTypes";

	/**
	 * JSON property name for entity key field in EntityType JSON. This property
	 * is directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__ENTITY_KEY = "entityKey";

	/**
	 * JSON property name for weak field in EntityType JSON. This property is
	 * directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__WEAK = "weak";

	/**
	 * JSON property name for collection name field in EntityType JSON. This
	 * property is directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__COLLECTION_NAME = "collectionName";

	/**
	 * JSON property name for name field in EntityType JSON. This property is
	 * directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__NAME = "name";

	/**
	 * JSON property name for hotkey field in EntityType JSON. This property is
	 * directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__HOT_KEY = "hotkey";

	/**
	 * JSON property name for parent entity type field in EntityType JSON. This
	 * property is directly in root of EntityType JSON.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__PARENT_ENTITY_TYPE = "parentEntityType";

	/**
	 * JSON property name for json schema file name field in EntityType JSON.
	 * This property is directly in root of EntityType JSON. It is file path
	 * name, not json schema itself.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__JSON_SCHEMA_FILE_NAME = "jsonSchemaFileName";

	/**
	 * JSON property name for snapshot file name field in EntityType JSON. This
	 * property is directly in root of EntityType JSON. It is file path name,
	 * not json schema itself.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__SNAPSHOT_FILE_NAME = "snapshotFileName";

	/**
	 * JSON property name for icon file name field in EntityType JSON. This
	 * property is directly in root of EntityType JSON. It is file path name,
	 * not file itself.
	 */
	protected static final String ENTITY_TYPE_JSON_PROPERTY__ICON_NAME = "iconName";

	/**
	 * JSON property name for types field in Enum JSON. This property is
	 * directly in root of Enum JSON.
	 */
	protected static final String ENUM_JSON_PROPERTY__TYPES = "types";

	/**
	 * JSON property name for label field in Enum JSON. This property is
	 * directly in root of Enum JSON.
	 */
	protected static final String ENUM_JSON_PROPERTY__LABEL = "label";

	/**
	 * JSON property name for key field in Enum JSON. This property is
	 * directly in root of Enum JSON.
	 */
	protected static final String ENUM_JSON_PROPERTY__KEY = "key";
}
