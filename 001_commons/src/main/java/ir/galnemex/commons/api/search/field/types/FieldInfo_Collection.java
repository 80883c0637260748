/*
 * Describes a list-valued search field whose JSON array is converted element by element through a
 * separate element field descriptor.
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractFieldInfo;
import ir.galnemex.commons.api.search.field.CollectionFieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.iterators.IteratorIterable;

public class FieldInfo_Collection<T> extends AbstractFieldInfo<List<T>> implements CollectionFieldInfo<T, List<T>> {

	/**
	 * Must be set, through the setter or the full constructor, before evaluate is called, because
	 * the no-argument constructor leaves it null.
	 */
	private FieldInfo<T> elementFieldInfo;

	public void setElementFieldInfo(FieldInfo<T> elementFieldInfo) {
		// TODO Is it possible to infer T from elementFieldInfo?
		this.elementFieldInfo = elementFieldInfo;
	}

	@Override
	public FieldInfo<T> getElementFieldInfo() {
		return this.elementFieldInfo;
	}

	@Override
	public List<T> evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
		// A missing node yields null rather than an empty list.
		if (jsonNode == null)
			return null;
		if (!jsonNode.isArray())
			throw new InvalidSearchQueryDtoException("The given jsonNode " + jsonNode + " is not an array.");
		List<T> result = new ArrayList<>();
		// Order is kept, and an empty array gives an empty list. The first element the element
		// descriptor rejects aborts the whole conversion with its exception, so [1, "x"] with a
		// long element descriptor fails.
		for (JsonNode elementNode : new IteratorIterable<>(jsonNode.elements()))
			result.add(elementFieldInfo.evaluate(elementNode));
		return result;
	}

	public FieldInfo_Collection() {
		super();
	}

	public FieldInfo_Collection(String externalName, String internalName, String internalSearchExpression, String bundleKey, boolean searchable, FieldInfo<T> elementFieldInfo) {
		super(externalName, internalName, internalSearchExpression, bundleKey, searchable);
		setElementFieldInfo(elementFieldInfo);
	}

	@Override
	protected String toStringData() {
		return super.toStringData() + ", " + "elementFieldInfo: " + this.elementFieldInfo;
	}

}
