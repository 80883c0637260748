/*
 * Wraps a JSON value that is not an array in a new one-element array, so code handling
 * multi-valued properties can always iterate. Array input is returned as the same node. For
 * example, "x" becomes ["x"].
 */
package ir.galnemex.commons.cm.util.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.apache.log4j.Logger;

public class EntityInstanceDataCorrectionUtils {

	private static final transient Logger logger = Logger.getLogger(EntityInstanceDataCorrectionUtils.class);

	/**
	 * This is the same wrapping as the JsonNode overload, but it reads the data from the property
	 * instance. When wrapping was needed it logs a warning that includes the instance.
	 */
	public static JsonNode ensureArray(PropertyInstance propertyInstance) {
		JsonNode data = propertyInstance.getData();
		if (!data.isArray()) {
			logger.warn("A not array property value found in a multiple:true property" + propertyInstance);
			ArrayNode output = JacksonUtils.createEmptyArrayNode();
			output.add(data);
			return output;
		}
		return data;
	}

	public static JsonNode ensureArray(JsonNode data) {
		if (!data.isArray()) {
			ArrayNode output = JacksonUtils.createEmptyArrayNode();
			output.add(data);
			return output;
		}
		return data;
	}

}
