/*
 * Describes a sortable whole-number search field whose type key is "long" by default.
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Long extends AbstractPrimitiveFieldInfo<Long> {

	@Override
	public Long evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
		// Only int and long nodes pass, so 42 becomes 42L and 3000000000 is accepted. The value
		// 5.0, the string "12" and integers beyond long range are rejected.
		if (jsonNode.isLong() || jsonNode.isInt())
			return jsonNode.asLong();
		throw new InvalidSearchQueryDtoException("Invalid long jsonNode " + jsonNode);
	}

	@Override
	protected boolean isSortableByDefault() {
		return true;
	}

	@Override
	protected String getDefaultTypeKey() {
		return "long";
	}

	public FieldInfo_Long() {
		super();
	}

	public FieldInfo_Long(String externalName, String internalName, String internalSearchExpression, String typeKey, String bundleKey, boolean searchable, Boolean sortable) {
		super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, searchable, sortable);
	}

}
