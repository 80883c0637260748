/*
 * Collects the field descriptions of one kind of DTO and turns JSON search criteria into
 * SearchCriterion objects. Subclasses register fields with putFieldInfo and may add or replace
 * criterion factories. getSearchCriterion reads the node's "type" and picks the factory registered
 * for it. It hands that factory this context, so the factory can look fields up. An unknown type
 * falls back to a custom restriction only when the subclass opts in. createDto is left to
 * subclasses.
 */
package ir.galnemex.commons.api.search.field;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.ApiSearchUtil;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchQueryConverterConfigurer;
import ir.galnemex.commons.api.search.criterion.SearchCriterionFactory;
import ir.galnemex.commons.model.search.SearchCriterion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFieldInfoContext<D> implements FieldInfoContext<D> {

    /**
     * Keyed by external name, so a second field with the same external name replaces the first. A
     * lookup for an unregistered name returns null.
     */
    private final Map<String, FieldInfo<?>> fieldInfoMap = new HashMap<>();

    @Deprecated
    protected final void initialize() {
    }

    protected void putFieldInfo(FieldInfo<?> fieldInfo) {
        fieldInfoMap.put(fieldInfo.getExternalName(), fieldInfo);
    }

    @Override
    public FieldInfo<?> getFieldInfo(String fieldName) {
        return fieldInfoMap.get(fieldName);
    }

    @Override
    public Collection<FieldInfo<?>> getAllFieldInfo() {
        // A live view of the map's values in no set order, so fields added later show up in it.
        return fieldInfoMap.values();
    }

    /**
     * Starts from the configurer's map. addToSearchCriterionFactories puts into it, replacing any
     * factory already held under the same key.
     */
    private Map<String, SearchCriterionFactory> searchCriterionFactories = SearchQueryConverterConfigurer
            .createSearchCriterionFactoriesMap();

    protected final void addToSearchCriterionFactories(String searchCriterionTypeKey,
            SearchCriterionFactory searchCriterionFactory) {
        searchCriterionFactories.put(searchCriterionTypeKey, searchCriterionFactory);
    }

    protected boolean acceptCustomSearchCrtieria() {
        return false;
    }

    @Override
    public SearchCriterion getSearchCriterion(ObjectNode objectNode) throws InvalidSearchQueryDtoException {
        // A node such as {"type": "x"} with no factory for "x" throws
        // InvalidSearchQueryDtoException, unless acceptCustomSearchCrtieria is overridden to
        // return true.
        String type = ApiSearchUtil.getRequiredFieldTextValue(objectNode, "type");
        SearchCriterionFactory searchCriterionFactory = searchCriterionFactories.get(type);
        if (searchCriterionFactory != null)
            return searchCriterionFactory.create(objectNode, this);
        else if (acceptCustomSearchCrtieria())
            return ApiSearchUtil.createSimpleCustomRestriction(objectNode);
        else
            throw new InvalidSearchQueryDtoException("Unknown type '" + type + "' is provided in objectNode "
                    + objectNode);
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append(getClass().getSimpleName() + "{\n");
        for (Map.Entry<String, FieldInfo<?>> entry : fieldInfoMap.entrySet())
            res.append("\t" + entry.getKey() + ": " + entry.getValue() + "\n");
        res.append("}");
        return res.toString();
    }
}
