/*
 * Base class for per-property transformations run by EntityPropertyIterationUtils. Subclasses must
 * supply processSingleField, and may override the multi-value hook and the switch that turns
 * element-by-element processing on or off.
 */
package ir.galnemex.commons.cm.util.entity_iteration;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.util.data.EntityInstanceDataCorrectionUtils;
import ir.galnemex.commons.util.jackson.JacksonUtils;

public abstract class EntityPropertyProcessor {

	/**
	 * By default, multi-valued data is normalized to an array, with a stray single value wrapped
	 * and a warning logged. Null-like data passes through untouched.
	 */
	public JsonNode processMultipleField(PropertyInstance propertyInstance) {
		JsonNode data = propertyInstance.getData();
		if (JacksonUtils.isNull(data)) {
			return data;
		}
		return EntityInstanceDataCorrectionUtils.ensureArray(propertyInstance);
	}

	abstract public JsonNode processSingleField(SinglePropertyInstance propertyInstance, EntityInstance entityInstance);

	public boolean shouldProcessSingleField(PropertyInstance propertyInstance) {
		return true;
	}

}
