/*
 * Lets each property's field-type handler reshape its value as the entity goes out. For every
 * property that EntityPropertyIterationUtils passes in, FieldTypeHandlerManager picks a handler
 * from the property info, and that handler's onLoad produces the new value. Whatever the iteration
 * returns is the result of intercept.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.cm.util.data.EntityInstanceDataCorrectionUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class FieldTypeHandlerOnLoadCallerInterceptor implements OutgoingEntityInterceptor {
	/**
	 * Injected by Spring; it must be set before intercept runs, since every handler lookup goes
	 * through it.
	 */
	@Autowired
	private FieldTypeHandlerManager fieldTypeHandelerManager;

	@Override
	public EntityInstance intercept(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities) {
		return EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processMultipleField(PropertyInstance propertyInstance) {
				FieldTypeHandlerInterface handler = fieldTypeHandelerManager.getHandler(propertyInstance.getPropertyInfo());
				JsonNode data;
				data = handler.onLoad(propertyInstance);
				// A null result from onLoad on a multiple field is handed back as it is; any other
				// result goes through ensureArray so the field stays array-shaped.
				if (JacksonUtils.isNull(data))
					return data;
				return EntityInstanceDataCorrectionUtils.ensureArray(data);
			}

			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entity) {
				FieldTypeHandlerInterface handler = fieldTypeHandelerManager.getHandler(singlePropertyInstance.getPropertyInfo());
				// Single fields take the handler's result with no reshaping.
				return handler.onLoad(singlePropertyInstance);
			}

		}, entityInstance, true);
	}

}
