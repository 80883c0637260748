/*
 * Stores an entity type's raw JSON schema and derives from it a processed schema that adds
 * inherited, reserved and aspect-driven parts. setRawJsonSchema parses and caches the raw schema.
 * fillProcessedEntitySchema then validates, merges with the parent, adds special fields, aspect
 * properties and default extents, and stores the result as JSON. getProcessedEntitySchema parses
 * that stored JSON lazily and caches it; both setters of schema state in this class clear that
 * cache. The processed view therefore reflects a raw change only after fillProcessedEntitySchema
 * has run again.
 */
package ir.galnemex.commons.cm.model.entity_type;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.Aspect;
import ir.galnemex.commons.cm.aspect.AspectManager;
import ir.galnemex.commons.cm.aspect.AspectNotFoundException;
import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityType;
import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.model.IllegalEntityModificationException;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntityType extends BaseEntityType implements BaseEntityInterface, UIDAndDisplayStringProvider {

	private static final long serialVersionUID = 1L;

	private static final transient Logger logger = Logger.getLogger(EntityType.class);

	// ------------------------------------------------------------------------
	// rawSchema

	private EntitySchema rawSchema;

	/**
	 * Returns the object parsed by the last setRawJsonSchema call, or null before any. Child types
	 * merge this unprocessed form, not the parent's processed one.
	 */
	public EntitySchema getRawEntitySchema() {
		return rawSchema;
	}

	// ------------------------------------------------------------------------
	// processedSchema

	private EntitySchema proccessedSchema = null;

	/**
	 * Parses the stored processed JSON on first use and reuses it until a setter or
	 * fillProcessedEntitySchema clears the cache. A parse IOException is rethrown unchecked as
	 * IllegalStateException.
	 */
	public EntitySchema getProcessedEntitySchema() {
		if (proccessedSchema == null) {
			try {
				proccessedSchema = EntitySchema.createSchemaFromJsonString(getProcessedJsonSchema());
			} catch (IOException e) {
				throw new IllegalStateException("The raw schema has been successfully parsed one time before!", e);
			}
		}
		return proccessedSchema;
	}

	public void fillProcessedEntitySchema() throws InvalidEntitySchemaException {
		try {
			// Parses the raw JSON again and hands that object to processRawSchema, rather than
			// passing the cached rawSchema field.
			EntitySchema entitySchema = EntitySchema.createSchemaFromJsonString(getRawJsonSchema());
			processRawSchema(entitySchema);
			setProcessedJsonSchema(entitySchema.toJsonString());
			// Clearing the cache makes the next getProcessedEntitySchema parse the JSON just
			// stored.
			proccessedSchema = null;
		}
		catch (IOException e) {
			throw new IllegalStateException("The raw schema has been successfully parsed one time before!", e);
		}
	}

	/**
	 * The steps run in a fixed order. Validation sees only the type's own aspects, before the
	 * parent merge and before auto-added aspects. Aspect properties are added after the auto
	 * aspects, so those get properties too. The default "full" extent is built last, so it
	 * includes special-field and aspect properties.
	 */
	private void processRawSchema(EntitySchema schema) throws InvalidEntitySchemaException {
		validateRawSchema(schema);

		// Merging with parent raw Schema
		EntityType parentEntityType = getParentEntityType();
		if (parentEntityType != null) {
			schema.mergeWith(parentEntityType.getRawEntitySchema());
		}

		// Adding Special Fields
		Map<String, PropertyInfo> propertiesMap = schema.getProperties();
		List<SpecialField> specialFieldList = SpecialFieldManager.getInstance().getSpecialFieldList();
		for (SpecialField specialField : specialFieldList) {
			String specialFieldName = specialField.getFieldName();
			// The check runs after the merge, so a parent property with a reserved name also
			// fails.
			if (propertiesMap.get(specialFieldName) != null)
				throw new InvalidEntitySchemaException("The raw entity schema has a property with name '"
						+ specialFieldName + "' which is reserved for special fields");
			propertiesMap.put(specialFieldName, specialField.getPropertyInfo());
		}

		// Adding automatic aspects
		for (Aspect aspect : AspectManager.getInstance().getAutoAddedAspects()) {
			// Each auto-added aspect is registered with an empty configuration object.
			ObjectNode configuration = JacksonUtils.createEmptyObjectNode();
			schema.addToAspects(aspect.getName(), configuration);
		}

		// Adding Properties in Aspects
		Map<String, PropertyInfo> aspectPropertiesMap = schema.getProperties();
		for (String aspectName : schema.getAspects().keySet()) {
			Aspect aspect = AspectManager.getInstance().getAspect(aspectName);
			// One property per aspect, under that aspect's property name; put replaces any
			// property already stored under that name.
			aspectPropertiesMap.put(aspect.getPropertyName(), aspect.getPropertyInfo());
		}

		// Adding full extent
		Map<String, List<String>> extentsInfo = schema.getExtents();
		if (extentsInfo == null)
			schema.setExtents(new HashMap<String, List<String>>());
		List<String> fullExtent = schema.getExtents().get("full");
		if (fullExtent == null)
			fullExtent = new ArrayList<>(schema.getProperties().keySet());
		schema.getExtents().put("full", fullExtent);

		// Adding list extent
		List<String> listExtent = schema.getExtents().get("list");
		// Default "list" extent is exactly [_uid, _displayString]; "ultraLight" below gets the
		// same default.
		if (listExtent == null) {
			listExtent = new ArrayList<>();
			listExtent.add("_uid");
			listExtent.add("_displayString");
		}
		schema.getExtents().put("list", listExtent);

		// Adding ultraLight extent
		List<String> ultraLightExtent = schema.getExtents().get("ultraLight");
		if (ultraLightExtent == null) {
			ultraLightExtent = new ArrayList<>();
			ultraLightExtent.add("_uid");
			ultraLightExtent.add("_displayString");
		}
		schema.getExtents().put("ultraLight", ultraLightExtent);

		// Adding enriched extent
		List<String> enrichedExtent = schema.getExtents().get("enriched");
		if (enrichedExtent == null) {
			// A copy of "list", which exists by now, so later additions to one extent don't change
			// the other.
			enrichedExtent = new ArrayList<>(schema.getExtents().get("list"));
		}
		schema.getExtents().put("enriched", enrichedExtent);

		// Adding special fields to all extents
		Map<String, List<String>> extents = schema.getExtents();
		if (extents != null) {
			List<SpecialField> extentSpecialFieldList = SpecialFieldManager.getInstance().getSpecialFieldList();
			for (SpecialField specialField : extentSpecialFieldList) {
				if (specialField.isPresentInAllExtents()) {
					// Each special field marked present in all extents is appended to every extent
					// lacking it. Example: field f turns the default list [_uid, _displayString]
					// into [_uid, _displayString, f], while "full" already holds it.
					for (String extentKey : extents.keySet())
						if (!schema.getExtentInfo(extentKey).contains(specialField.getFieldName()))
							schema.getExtentInfo(extentKey).add(specialField.getFieldName());
				}
			}
		}
	}

	/**
	 * Each aspect name in the schema must be known to AspectManager. An unknown one raises
	 * InvalidEntitySchemaException carrying the schema key and wrapping an
	 * AspectNotFoundException.
	 */
	private void validateRawSchema(EntitySchema schema) throws InvalidEntitySchemaException {
		for (Map.Entry<String, ObjectNode> entry : schema.getAspects().entrySet()) {
			Aspect aspect = AspectManager.getInstance().getAspect(entry.getKey());
			if (aspect == null)
				throw new InvalidEntitySchemaException("For entityType: " + schema.getKey(), new AspectNotFoundException(
						entry.getKey()));
		}
	}

	@Override
	public void setRawJsonSchema(String rawJsonSchema) {
		// Parses before storing, so invalid JSON throws IllegalEntityModificationException and
		// leaves both the raw string and rawSchema unchanged.
		try {
			rawSchema = EntitySchema.createSchemaFromJsonString(rawJsonSchema);
			super.setRawJsonSchema(rawJsonSchema);
			// Only the cached parse is cleared; the stored processed JSON stays as it was until
			// fillProcessedEntitySchema runs.
			proccessedSchema = null;
		}
		catch (IOException e) {
			throw new IllegalEntityModificationException(e);
		}
	}

	/**
	 * Wraps each processed-schema aspect with its configuration, keeping map order but moving
	 * "historyKept" to the end. Example: aspects {historyKept, a, b} yield [a, b, historyKept].
	 */
	public List<ConfiguredAspect> getConfiguredAspects() {
		Map<String, ObjectNode> aspects = getProcessedEntitySchema().getAspects();
		List<ConfiguredAspect> output = new ArrayList<>();
		boolean hasHistoryKept = false;
		String historyKeptName = "historyKept";
		for (Map.Entry<String, ObjectNode> entry : aspects.entrySet()) {
			if (entry.getKey().equals(historyKeptName)) {
				hasHistoryKept = true;
				continue;
			}
			Aspect aspect = AspectManager.getInstance().getAspect(entry.getKey());
			output.add(new ConfiguredAspect(aspect, entry.getValue()));
		}
		if (hasHistoryKept) {
			Aspect aspect = AspectManager.getInstance().getAspect(historyKeptName);
			output.add(new ConfiguredAspect(aspect, aspects.get(historyKeptName)));
		}
		return output;
	}

	public boolean hasAspect(String aspectName) {
		// Checks the processed schema, so parent-merged and auto-added aspects count too.
		return getProcessedEntitySchema().getAspects().containsKey(aspectName);
	}

	@Override
	protected String toStringData() {
		// Example: id 5, name Person, key person gives "id: 5, name: Person , key: person".
		return new StringBuilder().append(super.toStringData()).append(", ").append("name: ").append(getName())
				.append(" , key: ").append(getKey()).toString();
	}

	// Util

	@Deprecated
	@Override
	public String getEntityTypeKey() {
		return "entity_type";
	}

	@Override
	public String getExtuid() {
		// The key serves as the external uid; the name serves as the display string.
		return getKey();
	}

	@Override
	public String getDisplayString() {
		return getName();
	}

}
