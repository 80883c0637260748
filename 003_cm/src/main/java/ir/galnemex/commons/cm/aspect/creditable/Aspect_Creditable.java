/*
 * Records a credibility score for each data field and stops less credible users from overwriting
 * values set by more credible ones. On add, each field of the entity is stamped with the current
 * user's credibility. On edit, the new entity is stamped the same way and then merged with the
 * stored entity. A field stored with a higher score keeps its old value and score. A field the new
 * entity does not carry is copied over from the old one. Rejected changes are gathered and written
 * to the event log as one entry.
 */
package ir.galnemex.commons.cm.aspect.creditable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.util.jackson.JacksonUtils;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Creditable extends AbstractAspect {

	public static final String NAME = "creditable";

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * This supplies the single score given to every field that the current user saves.
	 */
	@Autowired
	private CmCredibilityContextInterface cmCredibilityContext;

	@Autowired
	protected EventLogManager eventLogManager;

	private void setDataFor(EntityInstance version, JsonNode data) {
		version.set(getPropertyName(), data);
	}

	@Override
	protected boolean isMultiple() {
		return false;
	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entity) {
		ObjectNode result = getInitializedFieldCredibility(entity);
		setDataFor(entity, result);
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntity, EntityInstance newEntity) {
		// This must run before the merge, which casts this property to an object node and reads
		// the new scores from it.
		newEntity.set(getPropertyName(), getInitializedFieldCredibility(newEntity));
		mergeEntityAccordingToFieldCredibility(oldEntity, newEntity);
	}

	private ObjectNode getInitializedFieldCredibility(EntityInstance entity) {
		return getInitializeFieldCredibility(entity, cmCredibilityContext.getCurrentUserCredibility());
	}

	/**
	 * For fields title and body with user credibility 0.7, this builds {"title":0.7,"body":0.7}.
	 */
	private ObjectNode getInitializeFieldCredibility(EntityInstance entity, double userCredibility) {
		ObjectNode result = JacksonUtils.createEmptyObjectNode();
		for (String fieldName : entity.getDataFieldNames()) {
			result.put(fieldName, userCredibility);
		}
		return result;
	}

	/**
	 * Keeps the old value of every field whose stored credibility is higher
	 * than the incoming one, and logs the fields that were kept.
	 */
	public void mergeEntityAccordingToFieldCredibility(EntityInstance oldEntity,
			EntityInstance newEntity) {
		ObjectNode oldEntityfieldCredibility;
		// An entity stored without credibility data gets a score of 0 for each of its fields.
		if (oldEntity.has(getPropertyName())) {
			oldEntityfieldCredibility = (ObjectNode) oldEntity.get(getPropertyName());
		} else {
			oldEntityfieldCredibility = createDefaultFieldCredibilityFromEntity(oldEntity);
		}
		// Only fields listed in the old credibility map are visited. Fields that appear only in
		// the new entity keep their new value and score.
		Iterator<String> oldEntityfieldNames = oldEntityfieldCredibility.fieldNames();

		ObjectNode details = JacksonUtils.createEmptyObjectNode();
		Boolean hasContent = Boolean.FALSE;
		while (oldEntityfieldNames.hasNext()) {
			String currentFieldName = oldEntityfieldNames.next();
			double oldValueCrediblity = oldEntityfieldCredibility.get(currentFieldName).asDouble();
			ObjectNode newEntityfieldCredibility = (ObjectNode) newEntity
					.get(getPropertyName());
			if (newEntityfieldCredibility.has(currentFieldName)) {
				double newValueCrediblity = newEntityfieldCredibility.get(currentFieldName)
						.asDouble();
				// The comparison is strict, so equal scores let the new value win. With a stored
				// score of 0.8 and a new one of 0.5, the old value and 0.8 are restored, and both
				// sides are recorded in details.
				if (newValueCrediblity < oldValueCrediblity) {
					// The incoming value is captured before it is overwritten, so the log can
					// still show what was rejected.
					JsonNode rejectedValue = newEntity.get(currentFieldName);
					newEntity.set(currentFieldName, oldEntity.get(currentFieldName));
					newEntityfieldCredibility.put(currentFieldName, oldValueCrediblity);

					ObjectNode property = ObjectMapperProvider.getObjectMapper().createObjectNode();
					ObjectNode old_data = ObjectMapperProvider.getObjectMapper().createObjectNode();
					ObjectNode new_data = ObjectMapperProvider.getObjectMapper().createObjectNode();
					old_data.set("old_value", oldEntity.get(currentFieldName));
					old_data.put("creditable", oldValueCrediblity);
					new_data.set("new_value", rejectedValue);
					new_data.put("creditable", newValueCrediblity);
					property.set("old_data", old_data);
					property.set("new_data", new_data);
					details.set(currentFieldName, property);
					hasContent = Boolean.TRUE;
				}
			} else {
				// The new credibility map holds only fields the new entity carries. A missing
				// field therefore means the edit omitted it, and the old value and score are kept
				// instead of being dropped.
				newEntity.set(currentFieldName, oldEntity.get(currentFieldName));
				newEntityfieldCredibility.put(currentFieldName, oldValueCrediblity);
			}
			newEntity.set(getPropertyName(), newEntityfieldCredibility);
		}
		// The event is logged only when at least one field was rejected. Its details are keyed by
		// field name, each holding old_data and new_data with their values and scores.
		if (hasContent) {
			eventLogManager.addEventLog(Level.INFO,
					"dynamicEntity.update.credibility.insufficient", Status.SUCCEEDED, newEntity,
					details);
		}
	}

	private static ObjectNode createDefaultFieldCredibilityFromEntity(EntityInstance entity) {
		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		int defaultCredibilityForAField = 0;
		for (String fieldName : entity.getDataFieldNames()) {
			result.put(fieldName, defaultCredibilityForAField);
		}
		return result;
	}

}
