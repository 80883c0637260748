/*
 * Turns an incoming IRSearchQueryDTO into an IRSearchQuery in three steps: it reads an optional
 * base-query composition from the ir_search JSON, builds one criterion per restriction node, and
 * converts each order DTO into a SimpleOrderEntry. Each criterion comes from a factory looked up
 * by the node's "type" text. The factory registry is one static map, filled from
 * IRSearchQueryConverterConfigurer when the class is loaded. Every convert call reads that map,
 * and addToSearchCriterionFactories writes into it.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.ApiSearchUtil;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SimpleOrderEntryDTO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.AbstractIRSearchCriterion;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRSearchCriterionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.QueryComposition;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.util.SimpleJava;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class IRSearchQueryConvertor {
    private final static transient Logger _logger = Logger.getLogger(IRSearchQueryConvertor.class);

    protected Logger getLogger() {
        return _logger;
    }

    /**
     * Returns null for a null DTO. Otherwise the composition starts as OR and becomes AND only
     * when baseQuery.composition equals "and" ignoring case.
     */
    public static IRSearchQuery convert(IRSearchQueryDTO searchQueryDto, EntityType entityType,
                                        Boolean hasAccessToDeleted) throws InvalidSearchQueryDtoException {
        if (searchQueryDto == null)
            return null;

        ObjectNode configs = searchQueryDto.getIRSearch();
        QueryComposition composition = QueryComposition.OR;
        if (configs != null && !configs.isNull()) {
            // The JSON is first turned into nested HashMaps, so the composition is read as
            // baseQuery, then composition, inside that map.
            HashMap<String, Object> map = getValueMapping(configs);
            try {
                // Any failure here leaves OR in place and is only logged at debug. A missing
                // baseQuery throws on the null cast result and is caught. A textual baseQuery such
                // as "x" fails the HashMap cast and is caught. A missing composition gives
                // String.valueOf(null), which is "null" and not "and".
                String queryComposition = String.valueOf(((HashMap) map.get("baseQuery")).get("composition"));
                if (queryComposition.equalsIgnoreCase("and")) {
                    composition = QueryComposition.AND;
                }
            } catch (Exception e) {
                _logger.debug("The baseQueryComposition is not defined in SearchQueryDto:" + searchQueryDto + ", Used default: OR");
            }
        }

        // Initialize searchQuery object
        IRSearchQuery searchQuery = new IRSearchQuery(entityType, hasAccessToDeleted, composition);

        // Add criteria
        for (ObjectNode objectNode : SimpleJava.wrapNotNull(searchQueryDto.getRestrictions())) {
            AbstractIRSearchCriterion cr = getSearchCriterion(objectNode, entityType);
            searchQuery.addToCriteria(cr);
        }

        // Add order entries (sorts)
        for (SimpleOrderEntryDTO orderEntryDto : SimpleJava.wrapNotNull(searchQueryDto.getOrders())) {
            searchQuery.addToOrderEntries(IRSearchQueryConvertor.convert(orderEntryDto));
        }
        return searchQuery;
    }

    /**
     * Copies an ObjectNode recursively into HashMaps. Object fields become nested maps, and every
     * other value is stored as its asText() form, so {"baseQuery":{"composition":"and"}} becomes
     * {baseQuery={composition=and}}.
     */
    private static HashMap<String, Object> getValueMapping(ObjectNode obj) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> elements = obj.fieldNames();

        while (elements.hasNext()) {
            String field = elements.next();
            JsonNode value = obj.get(field);
            if (value.isTextual()) {
                map.put(field, value.asText());
            } else if (value.isObject()) {
                // Object values are cast to ObjectNode.
                map.put(field, getValueMapping((ObjectNode) value));
            } else {
                // Other values are kept as their text form.
                map.put(field, value.asText());
            }
        }
        return map;
    }

    /**
     * Reads the "type" text of the node and looks up the factory registered under that text. That
     * factory builds the criterion from the whole node and the entity type.
     */
    private static AbstractIRSearchCriterion getSearchCriterion(ObjectNode objectNode, EntityType entityType)
            throws InvalidSearchQueryDtoException {
        String type = ApiSearchUtil.getRequiredFieldTextValue(objectNode, "type");
        IRSearchCriterionFactory searchCriterionFactory = searchCriterionFactories.get(type);
        if (searchCriterionFactory != null) {
            return searchCriterionFactory.create(objectNode, entityType);
        }
        throw new InvalidSearchQueryDtoException("Unknown type '" + type + "' is provided in objectNode " + objectNode);
    }

    /**
     * @param searchCriterionTypeKey
     *            Name of the criterion type that will be used in request objects
     * @param searchCriterionFactory
     *            Factory used for creating this type of criterion
     */
    protected final void addToSearchCriterionFactories(String searchCriterionTypeKey,
                                                       IRSearchCriterionFactory searchCriterionFactory) {
        // Writes into the static map that every convert call reads, so a registration made through
        // any instance affects all conversions. A key that is already present is replaced, as with
        // Map.put.
        searchCriterionFactories.put(searchCriterionTypeKey, searchCriterionFactory);
    }

    /**
     * Built once, when the class is loaded. It must hold a factory for every "type" value that
     * requests use.
     */
    private static Map<String, IRSearchCriterionFactory> searchCriterionFactories = IRSearchQueryConverterConfigurer
            .createIRSearchCriterionFactoriesMap();

    /**
     * Convert SimpleOrderEntryDTO to SimpleOrderEntry
     */
    private static OrderEntry convert(SimpleOrderEntryDTO orderEntryDto) throws InvalidSearchQueryDtoException {
        // A null or empty field name is rejected. The direction is passed through unchecked here,
        // while IRSearchQueryExecuter.execute accepts only ASCENDING or DESCENDING.
        String externalFieldName = orderEntryDto.getField();
        if (StringUtils.isEmpty(externalFieldName)) {
            throw new InvalidSearchQueryDtoException("field is not provided in the given orderEntry");
        }
        return new SimpleOrderEntry(externalFieldName, orderEntryDto.getOrderDirection());
    }
}
