/*
 * Cuts an outgoing entity down to the fields of one extent named in its schema, replacing its data
 * with a newly built object.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.List;

public class ExtentApplier implements OutgoingEntityInterceptor {

	@Override
	public EntityInstance intercept(EntityInstance entity, String extent, boolean hasAccessToDeletedEntities) {

		EntitySchema entitySchema = entity.getEntitySchema();
		String appliedExtent = extent;
		if (extent == null || entitySchema.getExtentInfo(extent) == null) {
			// unknown or missing extent falls back to the full one
			appliedExtent = "full";
		}
		List<String> extentInfo = entitySchema.getExtentInfo(appliedExtent);

		ObjectNode newEntityData = JacksonUtils.createEmptyObjectNode();
		// Fields are copied in the order the extent lists them. Listed fields that are null or
		// missing are left out, and fields not listed are dropped. Example: extent [_uid, title]
		// on {_uid, title, body} gives {_uid, title}.
		for (String extentField : extentInfo) {
			JsonNode extentFieldValue = entity.get(extentField);
			if (JacksonUtils.isNull(extentFieldValue))
				continue;
			newEntityData.set(extentField, extentFieldValue);
		}

		entity.setData(newEntityData);
		return entity;
	}
}
