package ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

/**
 * If property is not multiple, its value will be converted to the JSON primitive type depending on the property type.
 * 
 * Example: convert '123' to 123 (integer field type) or convert 123 to '123' (string field type)
 *
 */
public class PrimitiveFieldTypeCorrector implements IncomingEntityInterceptor {

	@Override
	public EntityInstance intercept(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityinstance) {
				PropertyInfo propertyInfo = singlePropertyInstance.getPropertyInfo();
				JsonNode propertyValue = singlePropertyInstance.getData();

				// Multiple fields, a null value and types other than integer and string are returned unchanged.
				if (!propertyInfo.isMultiple() && JacksonUtils.isNotNull(propertyValue)) {
					// Jackson's asLong turns "123" into 123, but unparsable text such as "abc"
					// becomes 0.
					if (propertyInfo.getType().equals("integer"))
						return new LongNode(propertyValue.asLong());
					else if (propertyInfo.getType().equals("string"))
						return new TextNode(propertyValue.asText());

				}
				return propertyValue;
			}
		}, entityInstance, true);

		return entityInstance;
	}

}
