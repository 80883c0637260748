/*
 * Replaces the value of every relation_view field on an outgoing entity with the relations
 * RelationMgr has matched to that entity and field. getRelationViewFieldNames picks those fields
 * out of the entity type's processed schema. intercept then asks the manager for each field's
 * relations and wraps each one in a RelationViewDTO through convertToDTO. The result is stored as
 * an array or as one object, depending on whether the property is multiple.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationMgr;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationViewDTO;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RelationViewOutcomeInterceptor implements OutgoingEntityInterceptor {
	
    private static final Logger logger = Logger.getLogger(RelationViewOutcomeInterceptor.class);
    
    @Autowired
    private RelationMgr relationMgr;

    /**
     * The map is keyed by property name and holds only properties whose type is exactly
     * relation_view; its iteration order is that of a HashMap, but each field is handled on its
     * own.
     */
    private Map<String, PropertyInfo> getRelationViewFieldNames(EntityType entityType) {
        Map<String, PropertyInfo> relationViewFields = new HashMap<>();
        Map<String, PropertyInfo> properties =  entityType.getProcessedEntitySchema().getProperties();
        for (String key : properties.keySet()) {
            if (properties.get(key).getType().equals("relation_view")) {
                relationViewFields.put(key, properties.get(key));
            }

        }
        return relationViewFields;
    }

    @Override
    public EntityInstance intercept(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities) {

        // A null entity passes through as null, and an entity whose type has no relation_view
        // fields comes back untouched.
        if (entityInstance == null) {
            return null;
        }
        
        Map<String, PropertyInfo> fields = getRelationViewFieldNames(entityInstance.getEntityType());
        if (fields.isEmpty()) {
            return entityInstance;
        }
    	
        String entityInstanceUid = entityInstance.getUid();
        String entityTypeKey = entityInstance.getEntityTypeKey();
        
        for (String field : fields.keySet()){
        	
        	// Any value the entity already holds is dropped first, so a field with no matched
        	// relation ends up absent rather than keeping what the entity carried.
        	if(entityInstance.has(field)){
        		entityInstance.remove(field);
        	}
        	
        	PropertyInfo propInfo = fields.get(field);
        	
            List<Relation> existMatchedRelations = relationMgr.getMatchedRelationViews(entityTypeKey, entityInstanceUid, false, field);
            JsonNode value;
            
            if(existMatchedRelations.isEmpty()){
            	continue;
            }
            
            ArrayList<RelationViewDTO> existMatchedRelationDTOs = convertToDTO(entityInstance, existMatchedRelations);
            
            if(propInfo.isMultiple()){
            	value = JacksonUtils.serializeObjectAsJsonNode(existMatchedRelationDTOs);
            } else {
            	// A single field takes the first relation in the manager's list; if more match,
            	// the rest are left out and an error is logged. Example: two matched relations
            	// give the first one's DTO.
            	value = JacksonUtils.serializeObjectAsJsonNode(existMatchedRelationDTOs.get(0));
            	if(existMatchedRelationDTOs.size() > 1){
            		logger.error("In "+ entityInstance + ", field " + field + " is single but found multiple matched relations");
            	}
            }

            entityInstance.set(field, value);
        }

        return entityInstance;
    }
    
    private ArrayList<RelationViewDTO> convertToDTO(EntityInstance entityInstance, List<Relation> list){
    	ArrayList<RelationViewDTO> out = new ArrayList<RelationViewDTO>();
    	for(Relation r : list){
    		out.add(new RelationViewDTO(entityInstance, r));
    	}
    	
    	return out;
    }

}
