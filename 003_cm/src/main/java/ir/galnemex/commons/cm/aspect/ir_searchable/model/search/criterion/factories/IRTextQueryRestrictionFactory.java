/*
 * Builds an IRFullTextQueryRestriction from a required value query string, choosing the properties
 * to search from the optional field key. The mode is matched case-insensitively. all passes the
 * whole entity type, and strings takes the searchable string fields that
 * IRFullTextQueryRestriction selects. collection, also the default when field is absent or null,
 * reads property names from a collection array. Unlike the single-field factory, filter defaults
 * to false, so these criteria are non-filtering unless the request sets filter.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.MultiFieldSearchCriterion;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRFullTextQueryRestriction;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.ArrayList;
import java.util.Collection;

public class IRTextQueryRestrictionFactory extends IRSearchCriterionFactory {
    public static final String ALL_FIELDS="all";
    public static final String STRING_FIELDS="strings";
    public static final String CUSTOM_FIELDS="collection";
    @Override
    public MultiFieldSearchCriterion create(ObjectNode objectNode, EntityType entityType) throws InvalidSearchQueryDtoException {
        String query = evaluateText(objectNode, "value");
        Boolean effect=getIsFilter(objectNode);
        float score=getScore(objectNode);
        // Non-text field nodes are read through asText, so an object or array becomes empty text
        // and ends in the final error branch.
        JsonNode valueJsonNode = objectNode.get("field");
        String value="collection";
        if(!(valueJsonNode==null||valueJsonNode.isNull())){
            value=valueJsonNode.asText();
        }

        if(value.equalsIgnoreCase(ALL_FIELDS)){
            try{
                return new IRFullTextQueryRestriction(query,effect,score,entityType);
            }catch (InvalidSearchQueryException e){
                throw new InvalidSearchQueryDtoException(e);
            }
        }else if(value.equalsIgnoreCase(STRING_FIELDS)){
            // Field selection is delegated to IRFullTextQueryRestriction, which derives it from
            // entityType.
            ArrayList<PropertyInfo> allCol=IRFullTextQueryRestriction.getSearchableStringFields(entityType);
            try{
                return new IRFullTextQueryRestriction(allCol, query,effect,score);
            }catch (InvalidSearchQueryException e){
                throw new InvalidSearchQueryDtoException(e);
            }

        }
        else if(value.equalsIgnoreCase(CUSTOM_FIELDS)){
            // Example: {"value":"x","collection":["title","tags"]} looks up title and tags. Each
            // must exist in the processed schema and be searchable, and the first that fails
            // aborts with its name in the message.
            Collection<String> nameCollection=evaluateTextCollection(objectNode,"collection");
            Collection<PropertyInfo> collection = new ArrayList<>();

            for(String name : nameCollection){
                PropertyInfo prop=entityType.getProcessedEntitySchema().getProperties().get(name);
                if(prop==null){
                    throw new InvalidSearchQueryDtoException("Invalid fieldName: '"+name+"' in IRTextQuery restrction: "+ valueJsonNode );
                }
                if(!prop.isSearchable()){
                    throw new InvalidSearchQueryDtoException("Field: '"+name+"' is not searchable in IRTextQuery restrction: "+ valueJsonNode );
                }
                collection.add(prop);
            }
            try{
                return new IRFullTextQueryRestriction(collection, query,effect,score);
            }catch (InvalidSearchQueryException e){
                throw new InvalidSearchQueryDtoException(e);
            }
        }else {
            // Reached for any other mode text, for example fields or an empty string.
            throw new InvalidSearchQueryDtoException("Invalid text jsonNode for field in IRTextQuery restrction: "+valueJsonNode);
        }
    }

    @Override
    public Boolean getDefaultIsFilter() {
        return false;
    }
}
