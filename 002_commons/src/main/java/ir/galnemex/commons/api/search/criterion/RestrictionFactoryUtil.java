/*
 * Holds shared helpers the criterion factories use to turn a JSON criterion node into restriction
 * parts. The core routine splits a dotted external field name, walks it segment by segment through
 * nested field-info contexts and checks each segment. It returns a finalized FieldInfoList whose
 * last entry is an instance of a required class. Other helpers join internal search expressions
 * and convert required JSON values, single or collection, through a field info's evaluate method.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.ApiSearchUtil;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.field.DtoFieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RestrictionFactoryUtil {

	private RestrictionFactoryUtil() {
	}

	/**
	 * Resolves the dotted name stored under jsonFieldName. For "a.b.c", a is looked up in
	 * fieldInfoContext and must be a DtoFieldInfo. b is looked up in a's context and must also be
	 * a dto. c may be any enforcedLastClass instance. Any failure raises
	 * InvalidSearchQueryDtoException carrying msg.
	 */
	private static <L extends FieldInfo<?>> FieldInfoList<L> getFieldInfoList(
			final ObjectNode objectNode,
			final String jsonFieldName, final FieldInfoContext<?> fieldInfoContext, final boolean enforceSearchable,
			final Class<L> enforcedLastClass
	) throws InvalidSearchQueryDtoException {
		final String externalFieldName = ApiSearchUtil.getRequiredFieldTextValue(objectNode, jsonFieldName);
		// Built once up front so every error below quotes the offending name and the whole node.
		final String msg = "Bad " + jsonFieldName + " ('" + externalFieldName + "') is provided in objectNode " + objectNode + ": ";
		// empty tokens are preserved so that the empty-parts check below can detect them
		final String[] fieldNameParts = StringUtils.splitPreserveAllTokens(externalFieldName, '.');
		final int n = fieldNameParts.length;
		// For an empty string, splitPreserveAllTokens returns an empty array, so an empty name is
		// reported here rather than as an empty part.
		if (n == 0) {
			throw new InvalidSearchQueryDtoException(msg + "It is empty!");
		}
		// Leading, trailing or doubled dots are rejected here; for example, "a..b" splits into
		// "a", "" and "b".
		for (final String part : fieldNameParts) {
			if (part.isEmpty()) {
				throw new InvalidSearchQueryDtoException(msg + "It has empty parts!");
			}
		}
		FieldInfoContext<?> currentFieldInfoContext = fieldInfoContext;
		String currPrefix = "";
		final FieldInfoList<L> result = new FieldInfoList<>(enforcedLastClass);
		for (int i = 0; i < n; i++) {
			final String currFieldName = fieldNameParts[i];
			// For the third segment of "a.b.c" this reads 'c' in 'a.b', naming the dto path
			// already walked.
			final String currFieldRef = "'" + currFieldName + "'" + (i == 0 ? "" : " in '" + currPrefix + "'");
			final FieldInfo<?> fieldInfo = currentFieldInfoContext.getFieldInfo(currFieldName);
			if (fieldInfo == null) {
				throw new InvalidSearchQueryDtoException(msg + "Unknown field " + currFieldRef);
			}
			// When enforceSearchable is set, intermediate dto segments must be searchable too, not
			// only the last one.
			if (enforceSearchable && (!fieldInfo.isSearchable())) {
				throw new InvalidSearchQueryDtoException(msg + "Field " + currFieldRef + " is not searchable.");
			}
			/*
			 * Entries are added to the result in the loop. Then, finalizeList() is called to determine if
			 * the last element is instance of enforcedLastClass.
			 */
			result.add(fieldInfo);
			// Only the last segment is checked against enforcedLastClass and returned; earlier
			// segments must be dtos so the walk can descend into their contexts.
			if (i == (n - 1)) {/* if currently processed fieldInfo is the last element of the given element-names Array. */
				if (!result.finalizeList()) {
					throw new InvalidSearchQueryDtoException(msg + "Field " + currFieldRef + "  is not an instance of " + enforcedLastClass);
				}
				return result;
			}
			if (!(fieldInfo instanceof DtoFieldInfo)) {
				throw new InvalidSearchQueryDtoException(msg + "Field " + currFieldRef + "  is not a dto-property.");
			}
			final DtoFieldInfo<?, ?> dtoFieldInfo = (DtoFieldInfo<?, ?>) fieldInfo;
			currentFieldInfoContext = dtoFieldInfo.getFieldInfoContext();
			// The prefix feeds only error messages and grows from "a" to "a.b".
			currPrefix += ((i > 0) ? "." : "") + currFieldName;
		}
		/*
		 * If control reaches here, it means that the given list is empty! But it must not happen.
		 */
		return null;
	}

	/**
	 * Accepts any field info as the last segment; the raw Class cast lets FieldInfo.class stand
	 * for the generic FieldInfo<?> parameter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static FieldInfoList<FieldInfo<?>> getFieldInfoList(
			final ObjectNode objectNode,
			final String jsonFieldName, final FieldInfoContext<?> fieldInfoContext, final boolean enforceSearchable
	) throws InvalidSearchQueryDtoException {
		return getFieldInfoList(objectNode, jsonFieldName, fieldInfoContext, enforceSearchable, (Class) FieldInfo.class);
	}

	/**
	 * Requires the last segment to be a PrimitiveFieldInfo, so callers get it typed as such from
	 * getLast().
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static FieldInfoList<PrimitiveFieldInfo<?>> getFieldInfoList_LastPrimitive(
			final ObjectNode objectNode,
			final String jsonFieldName, final FieldInfoContext<?> fieldInfoContext, final boolean enforceSearchable
	) throws InvalidSearchQueryDtoException {
		return getFieldInfoList(objectNode, jsonFieldName, fieldInfoContext, enforceSearchable, (Class) PrimitiveFieldInfo.class);
	}

	/**
	 * Joins each entry's internal search expression with dots; for example, expressions "x" and
	 * "y.z" give "x.y.z", and an empty list gives "".
	 */
	protected static String getSearchExpression(final List<FieldInfo<?>> fieldInfos) {
		String result = "";
		for (final FieldInfo<?> fieldInfo : fieldInfos) {
			result += (result.isEmpty() ? "" : ".") + fieldInfo.getInternalSearchExpression();
		}
		return result;
	}

	/**
	 * Reads the required JSON value under jsonFieldName and converts it with the field info, so
	 * the result has the field's value type T.
	 */
	protected static <T> T evaluate(
			final ObjectNode objectNode,
			final FieldInfo<T> fieldInfo, final String jsonFieldName
	) throws InvalidSearchQueryDtoException {
		final JsonNode valueJsonNode = ApiSearchUtil.getRequiredFieldValue(objectNode, jsonFieldName);
		return fieldInfo.evaluate(valueJsonNode);
	}

	/**
	 * Converts the value as text without any field info, so its type does not depend on the target
	 * field.
	 */
	protected static String evaluateText(
			final ObjectNode objectNode,
			final String jsonFieldName
	) throws InvalidSearchQueryDtoException {
		final JsonNode valueJsonNode = ApiSearchUtil.getRequiredFieldValue(objectNode, jsonFieldName);
		return SearchQueryConverter.evaluateText(valueJsonNode);
	}

	/**
	 * Converts the elements in iteration order into a new ArrayList. An exception from any element
	 * ends the whole call, and an empty JSON collection yields an empty list.
	 */
	protected static <T> Collection<T> evaluateCollection(
			final ObjectNode objectNode,
			final FieldInfo<? extends T> fieldInfo, final String jsonFieldName
	) throws InvalidSearchQueryDtoException {
		final Collection<JsonNode> jsonNodeCollection = ApiSearchUtil.getRequiredFieldCollectionValue(objectNode, jsonFieldName);
		final Collection<T> valueCollection = new ArrayList<>();
		for (final JsonNode jsonNode : jsonNodeCollection) {
			final T value = fieldInfo.evaluate(jsonNode);
			valueCollection.add(value);
		}
		return valueCollection;
	}

}
