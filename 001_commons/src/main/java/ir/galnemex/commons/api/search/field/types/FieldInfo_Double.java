package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Double extends AbstractPrimitiveFieldInfo<Double> {

	@Override
	public Double evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
		// Any numeric node passes, so 5 becomes 5.0. A whole number beyond int range, such
		// as 3000000000, arrives as a long node and is converted too; numeric strings are rejected.
		if (jsonNode.isNumber())
			return jsonNode.asDouble();
		throw new InvalidSearchQueryDtoException("Invalid double jsonNode " + jsonNode);
	}

	@Override
	protected boolean isSortableByDefault() {
		return true;
	}

	@Override
	protected String getDefaultTypeKey() {
		return "double";
	}

	public FieldInfo_Double() {
		super();
	}

	public FieldInfo_Double(String externalName, String internalName, String internalSearchExpression, String typeKey, String bundleKey, boolean searchable, Boolean sortable) {
		super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, searchable, sortable);
	}

}
