/*
 * Function that removes one named field from an object node. It mutates the given node in place
 * and returns that same instance.
 */
package ir.galnemex.commons.event_logging.util;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

public class ObjectNodeUtils {
	public static class FieldRemover implements Function<ObjectNode, ObjectNode> {
		private String field;

		public FieldRemover(String field) {
			super();
			this.field = field;
		}

		@Override
		public ObjectNode apply(ObjectNode t) {
			t.remove(field);
			return t;
		}
	}
}
