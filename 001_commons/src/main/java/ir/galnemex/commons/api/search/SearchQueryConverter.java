/*
 * Turns a SearchQueryDTO into a SearchQuery. Each restriction ObjectNode is handed to the
 * FieldInfoContext to build a criterion. Each order entry's dotted external field path is resolved
 * through nested FieldInfoContexts into an internal sort expression. Restrictions are converted
 * before orders, each list in its own order, and the first invalid element aborts the whole
 * conversion with InvalidSearchQueryDtoException.
 */
package ir.galnemex.commons.api.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.field.DtoFieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.util.SimpleJava;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class SearchQueryConverter implements SearchConstants {

	private static final transient Logger logger = Logger.getLogger(SearchQueryConverter.class);

	private SearchQueryConverter() {
	}

	private static SearchCriterion convert(
			ObjectNode objectNode,
			FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		return fieldInfoContext.getSearchCriterion(objectNode);
	}

	/**
	 * Walks the path one segment at a time. A DtoFieldInfo appends its internal name plus '.' and
	 * switches to its nested context, and a PrimitiveFieldInfo appends its search expression. For
	 * example, "customer.name", where customer maps to internal name cust and name has expression
	 * nm, yields "cust.nm".
	 */
	private static OrderEntry convert(
			SimpleOrderEntryDTO orderEntryDto,
			FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		String externalFieldName = orderEntryDto.getField();
		if (StringUtils.isEmpty(externalFieldName))
			throw new InvalidSearchQueryDtoException("field is not provided in the given orderEntry");
		String internalSearchExperession = "";
		// The lang3 split drops empty tokens, so "a..b" or ".a.b" still yields just ["a", "b"].
		String[] externalNames = org.apache.commons.lang3.StringUtils.split(externalFieldName, '.');
		FieldInfoContext<?> fieldInfoContextRecursive = fieldInfoContext;
		for (String externalName : externalNames) {
			FieldInfo<?> nestedFieldInfo = fieldInfoContextRecursive.getFieldInfo(externalName);
			if (nestedFieldInfo == null) {
				throw new InvalidSearchQueryDtoException(
						"Unknown field '" + externalFieldName + "' is provided in the given orderEntry");
			} else if (nestedFieldInfo instanceof DtoFieldInfo) {
				DtoFieldInfo<?, ?> fieldInfoDto = (DtoFieldInfo<?, ?>) nestedFieldInfo;
				internalSearchExperession += fieldInfoDto.getInternalName() + '.';
				fieldInfoContextRecursive = fieldInfoDto.getFieldInfoContext();
			} else if (nestedFieldInfo instanceof PrimitiveFieldInfo) {
				PrimitiveFieldInfo<?> fieldInfo = (PrimitiveFieldInfo<?>) nestedFieldInfo;
				// An order field must be both searchable and sortable, and it is checked in that
				// order, so a field failing both reports only "not searchable".
				if (!fieldInfo.isSearchable())
					throw new InvalidSearchQueryDtoException(
							"Primitive field '" + externalFieldName + "' in the given orderEntry is not searchable");
				if (!fieldInfo.isSortable())
					throw new InvalidSearchQueryDtoException(
							"Primitive field '" + externalFieldName + "' in the given orderEntry is not sortable");
				internalSearchExperession += fieldInfo.getInternalSearchExpression();
			} else {
				throw new InvalidSearchQueryDtoException(
						"Field '" + externalFieldName + "' in the given orderEntry is not primitive");
			}
		}
		// A path that ends on a DTO field, such as "customer" alone, leaves a trailing dot and is
		// rejected as not primitive.
		if (internalSearchExperession.endsWith("."))
			throw new InvalidSearchQueryDtoException(
					"Field '" + externalFieldName + "' in the given orderEntry is not primitive");
		return new SimpleOrderEntry(internalSearchExperession, orderEntryDto.getOrderDirection());
	}

	public static SearchQuery convert(
			SearchQueryDTO searchQueryDto,
			FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		// A null DTO or a null context gives null rather than an exception, so callers must handle
		// a null result.
		if (searchQueryDto == null)
			return null;
		if (fieldInfoContext == null) {
			logger.warn("No fieldInfoContext is provided");
			return null;
		}
		SearchQuery searchQuery = new SearchQuery();
		for (ObjectNode objectNode : SimpleJava.wrapNotNull(searchQueryDto.getRestrictions())) {
			searchQuery.addToCriteria(convert(objectNode, fieldInfoContext));
		}
		for (SimpleOrderEntryDTO orderEntryDto : SimpleJava.wrapNotNull(searchQueryDto.getOrders())) {
			searchQuery.addToOrderEntries(convert(orderEntryDto, fieldInfoContext));
		}
		return searchQuery;
	}

	/**
	 * Unlike getRequiredFieldTextValue, this accepts an empty text value and rejects only
	 * non-textual nodes.
	 */
	public static String evaluateText(JsonNode jsonNode)
			throws InvalidSearchQueryDtoException {
		if (!jsonNode.isTextual()) {
			throw new InvalidSearchQueryDtoException("Invalid text jsonNode " + jsonNode);
		}
		return jsonNode.asText();
	}

}
