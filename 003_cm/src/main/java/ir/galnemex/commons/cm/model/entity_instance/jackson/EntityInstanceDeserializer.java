/*
 * Turns a JSON value into an EntityInstance for Jackson. The whole value is read as a tree,
 * anything that is not an object is rejected with a parse error, and the object node is passed to
 * the EntityInstance constructor.
 */
package ir.galnemex.commons.cm.model.entity_instance.jackson;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

import java.io.IOException;

public class EntityInstanceDeserializer extends StdDeserializer<EntityInstance> {

	private static final long serialVersionUID = 1L;

	public EntityInstanceDeserializer() {
		this(EntityInstance.class);
	}

	public EntityInstanceDeserializer(Class<EntityInstance> t) {
		super(t);
	}

	@Override
	public EntityInstance deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		TreeNode treeNodeData = jp.readValueAsTree();
		// Arrays and scalars fail here, so the cast below only ever sees object nodes; the error
		// carries the parser's current location.
		if (!treeNodeData.isObject())
			throw new JsonParseException("The data is not an object and cannot be deserialized!", jp.getCurrentLocation());
		ObjectNode data = (ObjectNode) treeNodeData;
		return new EntityInstance(data);
	}

}
