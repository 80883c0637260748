/*
 * Plugs tags into entity instances as a multi-valued, searchable aspect backed by TagMgr. Before
 * an instance is added or edited, each tag in its property list is resolved against TagMgr and the
 * resolved list is written back: tags given by text are created or reused, and tags given only by
 * uid get their stored text. When a single stored tag is read, printed or indexed, its uid is
 * looked up again in TagMgr, so the output follows the manager's current copy rather than the
 * stored one. It also supplies the nested search mapping, the matching search document and the
 * search field info for the property.
 */
package ir.galnemex.commons.cm.aspect.taggable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.aspect.taggable.model.logic.TagMgr;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Tag extends AbstractAspect {

	private static final transient Logger logger = Logger.getLogger(Aspect_Tag.class);
	
	public static final String NAME = "taggable";
	public static final String PROPERTY_NAME = "@taggable";

	@Autowired
	private TagMgr tagMgr;
	
	@Autowired
	private MessageTranslator messageTranslator;	
	
	@Override
	protected boolean isSearchable() {
		return true;
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}
	
	/**
	 * Reads the aspect's property as a list of TagData. A missing value yields an empty mutable
	 * list. Unparsable data is logged and rethrown unchecked, so a save or read fails rather than
	 * silently dropping tags.
	 */
	public List<TagData> getTagsOf(EntityInstance entityInstance) {
		List<TagData> tagList = null;
		try {
			tagList = entityInstance.getList(getPropertyName(), TagData.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid tag aspect data. EntityInstance: " + entityInstance);
			throw new RuntimeException(e);
		}
		if (tagList==null) {
			tagList = new ArrayList<>();
		}
		return tagList;
	}
	
	/**
	 * Overwrites the whole property with the given list. Callers pass the list built by onSave,
	 * which keeps the order of the input tags.
	 */
	public void setTagsOf(EntityInstance entityInstance, List<TagData> tagList) {
		entityInstance.set(getPropertyName(), tagList);		
	}	
	
	// Tags without a uid are created if missing; tags without text are resolved by uid.
	private TagData onSave(final TagData tagData) {
		// The text check tests the incoming tagData, not the added one. A tag that arrives with
		// text therefore keeps the manager's add result. A tag that arrives with a uid alone is
		// replaced by the stored tag, e.g. {uid:"a"} becomes the manager's full tag for "a".
		TagData result=tagData;		
		if (StringUtils.isBlank(tagData.getUid())) {
			TagData addedTagData = tagMgr.addIfNotExists(tagData);
			result = addedTagData;
		}
		if (StringUtils.isBlank(tagData.getText())) {
			result = tagMgr.getByUid(tagData.getUid());
		}		
		
		return result;
	}

	/**
	 * Resolves every tag of the instance one by one into a new list. The instance itself is left
	 * untouched until setTagsOf is called.
	 */
	private List<TagData> onSave(EntityInstance entityInstance) {
		List<TagData> result=new ArrayList<>();
		for (final TagData tagData : getTagsOf(entityInstance)) {
			result.add(onSave(tagData));
		}
		return result;
	}	
	
	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		// Resolution runs before the add, so the stored entries carry the manager's uid and text.
		setTagsOf(entityInstance, onSave(entityInstance));
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance,
			EntityInstance newEntityInstance) {		
		// Only the new instance is resolved; the old instance is not consulted.
		setTagsOf(newEntityInstance, onSave(newEntityInstance));
	}


	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {
		// Only the uid of the stored tag is used. Its stored text is replaced by the manager's
		// current copy, so a renamed tag shows its new text.
		JsonNode data = singlePropertyInstance.getData();		
		try {
			TagData tagData = JacksonUtils.deserilizeObject(data, TagData.class);
			String tagUid = tagData.getUid();
			TagData tag = tagMgr.getByUid(tagUid);
			JsonNode jsonNode = JacksonUtils.serializeObjectAsJsonNode(tag);
			return jsonNode;
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("a bad stored tag was found" + singlePropertyInstance,e);
		}
		
	}
	
	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {		
		JsonNode data = singlePropertyInstance.getData();
		// A JSON null prints as null without calling the manager. A uid the manager returns no tag
		// for also gives null.
		if (JacksonUtils.isNull(data)) {
			return null;
		}
		try {
			TagData tag = tagMgr.getByUid(JacksonUtils.deserilizeObject(data, TagData.class).getUid());
			if (tag==null) {
				return null;
			}
			return tag.getText();
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("a bad stored tag was found" + singlePropertyInstance, e);
		}		
	}
	
	@Override
	public ValidationErrorEntry validate(
			SinglePropertyInstance singlePropertyInstance) {
		JsonNode data = singlePropertyInstance.getData();
		// A tag passes if it has either text or a uid, matching the two cases onSave handles. A
		// parse failure becomes an "invalid" validation entry instead of an exception.
		try {
			TagData tag = JacksonUtils.deserilizeObject(data, TagData.class);
			if (!StringUtils.isBlank(tag.getText()) ||
				(!StringUtils.isBlank(tag.getUid()))) {
				return null;
			} else {
				ValidationErrorEntry ret = new  ValidationErrorEntry(messageTranslator.getMessage("cm.validation.tagField.blankText"), singlePropertyInstance);
				return ret;
			}
		} catch (JsonProcessingException e) {
			ValidationErrorEntry ret = new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.tagField.invalid"), singlePropertyInstance);
			return ret;
		}		
	}	

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		// Builds a nested mapping with include_in_parent, whose text and _uid fields are
		// not_analyzed strings, so searches match whole values. These keys must stay in step with
		// getSearchDocumentDefinition and with the _uid path used in createFieldInfo.
		Map<String, Object> map=new HashMap<>();
		Map<String, Object> propertiesMap=new HashMap<>();
		Map<String, Object> tagTextMap=new HashMap<>();
		Map<String, Object> tagUidMap=new HashMap<>();
		
		tagTextMap.put("type", "string");
		tagTextMap.put("index", "not_analyzed");
		tagUidMap.put("type", "string");
		tagUidMap.put("index", "not_analyzed");
		propertiesMap.put("text", tagTextMap);
		propertiesMap.put("_uid", tagUidMap);
		
		map.put("type", "nested");
		map.put("include_in_parent", true);
		map.put("properties", propertiesMap);
		
		return map;
	}
	
	@Override
	public Map<String, String> getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		// Returns null for a missing instance, and also when the manager finds no tag for the
		// stored uid, so that tag adds nothing to the search document.
		if (singlePropertyInstance == null) {
			return null;
		}
		JsonNode data = singlePropertyInstance.getData();		
		TagData tag = null;
		try {
			TagData tagData = JacksonUtils.deserilizeObject(data, TagData.class);
			String tagUid = tagData.getUid();
			tag = tagMgr.getByUid(tagUid);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("a bad stored tag was found" + singlePropertyInstance,e);
		}
		if (tag==null) {
			return null;
		}
		
		Map<String, String> map=new HashMap<>();
		
		map.put("text", tag.getText());
		map.put("_uid", tag.getUid());
		
		return map;
	}	
	
	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		// Both shapes search on the _uid subfield, e.g. a property named tags maps to tags._uid. A
		// multiple property wraps the string field in a collection field.
		String fieldName=propertyInfo.getName();				
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fieldName,
					fieldName, fieldName+"."+"_uid",
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), 
					false,
					new FieldInfo_String(fieldName, fieldName, fieldName+"."+"_uid",
							propertyInfo.getType(),
							MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), 
							propertyInfo.isSearchable(),
							false
							));
		} else {
			return new FieldInfo_String(fieldName, fieldName, fieldName+"."+"_uid",
					propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), 
					propertyInfo.isSearchable(),
					true
					);
		}
	}	
	
	@Override
	public EntityInstanceDiff createPropertyDiff(
			EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		// The base class's default diff is used for this property.
		return super.createDefaultPropertyDiff(oldEntityInstance, newEntityInstance);
	}	
}
