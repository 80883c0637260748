/*
 * Writes an EntityInstance to JSON as exactly its backing data tree, with no wrapper or type
 * information, so the deserializer in this package can read the output back into an instance.
 */
package ir.galnemex.commons.cm.model.entity_instance.jackson;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

import java.io.IOException;

public class EntityInstanceSerializer extends StdSerializer<EntityInstance> {

	public EntityInstanceSerializer() {
		this(EntityInstance.class);
	}

	public EntityInstanceSerializer(Class<EntityInstance> t) {
		super(t);
	}

	@Override
	public void serialize(EntityInstance value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
		jgen.writeTree(value.getData());
	}

}
