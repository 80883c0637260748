/*
 * Makes every non-null value of a multiple property an array before the entity goes out: a lone
 * value x becomes [x], while arrays and null or missing values stay as they are.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

public class ArrayDataCorrector implements OutgoingEntityInterceptor {
	public ArrayDataCorrector() {
		super();
	}

	@Override
	public EntityInstance intercept(EntityInstance entity, String depth, boolean hasAccessToDeletedEntities) {
		Iterable<String> dataFieldNames = entity.getDataFieldNames();
		for (String propName : dataFieldNames) {
			// getPropertyInfo throws PropertyNotFoundException for a field without schema info,
			// and nothing here catches it, so one such field ends the whole call.
			PropertyInfo prop = entity.getPropertyInfo(propName);
			JsonNode propData = entity.get(propName);
			if (JacksonUtils.isNull(propData))
				continue;
			
			if (prop.isMultiple() && !propData.isArray()) {
				ArrayNode resultArray = JacksonUtils.createEmptyArrayNode();
				resultArray.add(propData);
				entity.set(propName, resultArray);
			}
			
		}
		return entity;
	}

}
