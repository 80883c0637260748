/*
 * Builds an EntityInstanceDiff between two versions of an entity instance. Only properties
 * declared in the new instance's processed schema are compared, and the rest are logged at debug
 * level and skipped. After the field-level comparison, each configured aspect may return its own
 * diff, which is merged in. A null old instance produces a creation diff that lists each property
 * not flagged by JacksonUtils.isNull as added.
 */
package ir.galnemex.commons.cm.aspect.history_kept.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EntityInstanceDiffUtils {

	private static Logger logger = Logger.getLogger(EntityInstanceDiffUtils.class);
	
	/**
	 * This is a linear scan of the schema entries, so each lookup costs one pass over the declared
	 * properties.
	 */
	private static boolean isFieldExistInSet(String propertyName,Set<Map.Entry<String, PropertyInfo>> entityTypeProperties) {
		for(Map.Entry<String, PropertyInfo> f: entityTypeProperties) {
			if(f.getKey().equals(propertyName))
				return true;
		}
		return false;
	}
	
	public static EntityInstanceDiff findDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
			EntityInstanceDiff diff = new EntityInstanceDiff();
			Set<Map.Entry<String, PropertyInfo>> entityTypeProperties = newEntityInstance.getEntityType().getProcessedEntitySchema().getProperties().entrySet();
			if (oldEntityInstance != null) {
				for (String propertyName : oldEntityInstance.getDataFieldNames()) {
					if(!isFieldExistInSet(propertyName, entityTypeProperties)) {
						logger.debug("bad field in "+oldEntityInstance+", skipped storing history of " + propertyName);
						continue;
					}
					JsonNode oldValue = oldEntityInstance.get(propertyName);
					JsonNode newValue = newEntityInstance.get(propertyName);
					// A property missing from the new instance is recorded as deleted. Integral
					// numbers with the same long value are not counted as changed, so an int 5 and
					// a long 5 that JsonNode.equals treats as different produce no entry.
					if (newValue == null)
						diff.addDeletedField(propertyName, oldValue);
					else if (!newValue.equals(oldValue) && !(newValue.isIntegralNumber() && oldValue.isIntegralNumber()
							&& newValue.asLong() == oldValue.asLong()))
						diff.addChangedField(propertyName, oldValue, newValue);
				}
				// The _isDeleted flag is compared outside the schema filter, so its toggle is
				// recorded as a change whether or not the schema declares it.
				if (oldEntityInstance.get("_isDeleted").booleanValue() != newEntityInstance.get("_isDeleted").booleanValue()) {
					diff.addChangedField("_isDeleted", oldEntityInstance.get("_isDeleted"),
							newEntityInstance.get("_isDeleted"));
				}
			}
			// A property counts as added only when the old instance is null or has no value for
			// it, so changed properties are never listed twice.
			for (String propertyName : newEntityInstance.getDataFieldNames()) {
				if(!isFieldExistInSet(propertyName, entityTypeProperties)) {
					logger.debug("bad field in "+newEntityInstance+", skipped storing history of " + propertyName);
					continue;
				}
				JsonNode newValue = newEntityInstance.get(propertyName);
				if (JacksonUtils.isNull(newValue))
					continue;
				// Some properties might be not in oldEntityInstance
				if ((oldEntityInstance == null) || (oldEntityInstance.get(propertyName) == null))
					diff.addAddedField(propertyName, newValue);
			}
			// Each configured aspect can contribute its own diff, and a null return adds nothing.
			List<ConfiguredAspect> configuredAspects = newEntityInstance.getEntityType().getConfiguredAspects();
			for(ConfiguredAspect configuredAspect : configuredAspects) {
				EntityInstanceDiff aspectDataDiff = configuredAspect.getAspect().createPropertyDiff(oldEntityInstance, newEntityInstance);
				if(aspectDataDiff!=null)
					diff.mergeDiff(aspectDataDiff);
			}
		return diff;
	}

	public static EntityInstanceDiff createCreationDiff(EntityInstance entityInstance) {
		return EntityInstanceDiffUtils.findDiff(null, entityInstance);
	}

	/**
	 * The diff holds a single change of _isDeleted between the two booleans, with a new uid and
	 * the current time.
	 */
	public static EntityInstanceDiff createChangeDiffForSpecialField_IsDeleted(EntityInstance entityInstance, boolean oldValue, boolean newValue) {
		EntityInstanceDiff diff = new EntityInstanceDiff();
		diff.addChangedField("_isDeleted", JsonNodeFactory.instance.booleanNode(oldValue), JsonNodeFactory.instance.booleanNode(newValue));
		return diff;
	}

}
