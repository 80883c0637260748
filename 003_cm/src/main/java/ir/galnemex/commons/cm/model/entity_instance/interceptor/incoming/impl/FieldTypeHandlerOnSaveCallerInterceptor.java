/*
 * Runs each property of an incoming entity through the onSave method of the field type handler
 * chosen for that property. EntityPropertyIterationUtils walks the properties and stores each
 * returned value back into the entity.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.util.data.EntityInstanceDataCorrectionUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Iterate over properties of a given {@link EntityInstance} by calling onSave of related {@link FieldTypeHandlerInterface}
 *
 */
public class FieldTypeHandlerOnSaveCallerInterceptor implements IncomingEntityInterceptor {

	/**
	 * Injected by Spring; it chooses the handler from each property's PropertyInfo.
	 */
	@Autowired
	private FieldTypeHandlerManager fieldTypeHandelerManager;

	@Override
	public EntityInstance intercept(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		// The same EntityInstance that is iterated is returned as this interceptor's result to the
		// next interceptor in the chain.
		return EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processMultipleField(PropertyInstance propertyInstance) {
				FieldTypeHandlerInterface handler = fieldTypeHandelerManager.getHandler(propertyInstance.getPropertyInfo());
				JsonNode data = handler.onSave(propertyInstance);
				// A null result from a multiple field is passed through unchanged. Any other
				// result goes through ensureArray, so a handler returning a single value still
				// leaves the multiple field holding an array.
				if (JacksonUtils.isNull(data))
					return data;
				return EntityInstanceDataCorrectionUtils.ensureArray(data);
			}

			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityInstance) {
				// Single values are passed to the handler the same way, but its result is returned
				// without any shape correction.
				FieldTypeHandlerInterface handler = fieldTypeHandelerManager.getHandler(singlePropertyInstance.getPropertyInfo());
				return handler.onSave(singlePropertyInstance);
			}
		}, entityInstance, true);
	}

}
