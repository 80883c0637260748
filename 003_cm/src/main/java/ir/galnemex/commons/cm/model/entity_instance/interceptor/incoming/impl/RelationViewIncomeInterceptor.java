/*
 * Keeps stored relations in step with the relation_view fields of an entity being saved. intercept
 * hands an anonymous processor to EntityPropertyIterationUtils; for each relation_view field, the
 * processor reads the chosen entity uids and asks RelationMgr for the relations already matched to
 * this entity and field. Relations whose ends touch no chosen uid are marked deleted, and a new
 * relation from this entity is added for each chosen uid that no kept relation covers. Every
 * delete and add is logged through RelationEventLogUtil. Fields of other types come back
 * unchanged.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import ir.galnemex.commons.cm.aspect.relation.core.RelationEventLogUtil;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationMgr;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationViewTypeParam;
import ir.galnemex.commons.cm.graph.model.logic.GraphDbException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RelationViewIncomeInterceptor implements IncomingEntityInterceptor {

    /**
     * Spring injects both fields, and they must be set before intercept runs: every relation
     * lookup, delete and add goes through relationMgr, and each new relation's uid comes from
     * uidGenerator.
     */
    @Autowired
    private RelationMgr relationMgr;
    @Autowired
    private UidGenerator uidGenerator;

    private static final Logger logger = Logger.getLogger(RelationViewIncomeInterceptor.class);

    @Override
    public EntityInstance intercept(final EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {

        EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

            @Override
            public JsonNode processMultipleField(PropertyInstance propertyInstance) {
                JsonNode data = propertyInstance.getData(); // List<String> entityUid

                // Only fields whose schema type is exactly relation_view are handled; any other
                // multiple field gets back the same data node.
                if (!propertyInstance.getPropertyInfo().getType().equals("relation_view")) {
                    return data; // return intact
                }

                // put user selected Uids in this list
                ArrayList<String> userSelectedInstanceUids = new ArrayList<>();
                
                // A null or missing value, or a non-array one (which is only logged), leaves the
                // list empty, so every relation already matched for this field is deleted below.
                if (!JacksonUtils.isNull(data)) {
                    if (data.isArray()) {
                        Iterator<JsonNode> elements = data.elements();
                        while (elements.hasNext()) {
                            userSelectedInstanceUids.add(elements.next().asText());
                        }
                    } else {
                        logger.warn("Multiple relationView field is not array, propertyInstance " + propertyInstance);
                    }
                }

                String entityInstanceUid = entityInstance.getUid();
                String entityTypeKey = entityInstance.getEntityTypeKey();

                RelationViewTypeParam relationViewTypeParam = relationMgr.getRelationViewTypeParam(propertyInstance.getPropertyInfo());
                // These are the relations already stored for this entity and field; the loop below
                // either keeps or deletes each one.
                List<Relation> existMatchedRelations = relationMgr.getMatchedRelationViews(entityTypeKey, entityInstanceUid, false, propertyInstance.getPropertyInfo().getName());
                // put not exist realtions in this list
                ArrayList<String> notExistrelations = new ArrayList<>();
                // This starts with every selected uid, and each uid matched by a kept relation is
                // removed. What remains needs a new relation. A uid listed twice is taken once, so it
                // gets no second relation.
                notExistrelations.addAll(new LinkedHashSet<>(userSelectedInstanceUids));
                // Example: chosen uids [A, B, A] and stored relations to A and C. The A relation
                // matches, so A leaves notExistrelations; the C relation matches nothing and is
                // marked deleted; B is left and gets a new relation. The returned value is still
                // [A, B, A].
                for (Relation relation : existMatchedRelations) {
                    String relationUid = relation.getUid();
                    boolean isExist = false;
                    String targetEntityUid = null;

                    for (String entityUid : userSelectedInstanceUids) {
                        // A relation matches when either its source or its destination is a chosen
                        // uid, so it is kept whichever way round it was stored.
                        if (relation.getSourceEntityUid().equals(entityUid) || relation.getDestEntityUid().equals(entityUid)) {
                            isExist = true;
                            targetEntityUid = entityUid;
                            break;
                        }
                    }
                    if (isExist) {
                        notExistrelations.remove(targetEntityUid);
                    } else {
                        logger.debug("Relation " + relation + " will be delete (change isDeleted value) because dont exist in propertyInstance" + propertyInstance);
                        // Deletion only flips the relation's deleted flag through the manager; the
                        // delete log follows it.
                        relationMgr.changeIsDeletedToTrue(relationUid);
                        RelationEventLogUtil.createLogsForDeleteRelation(entityInstance, relation);
                    }
                }

                for (String entityUid : notExistrelations) {
                    try {
                        Relation rawRelation = new Relation();
                        // Each new relation gets a fresh uid and points from this entity to the
                        // chosen uid. modifyRelationIfNeeded may return a different object built
                        // with the field's type parameter, and that returned object is the one
                        // saved and logged.
                        rawRelation.setUid(uidGenerator.generateUid());
                        rawRelation.setSourceEntityUid(entityInstanceUid);
                        rawRelation.setSourceEntityType(entityTypeKey);
                        rawRelation.setDestEntityUid(entityUid);
                        rawRelation = relationMgr.modifyRelationIfNeeded(rawRelation, relationViewTypeParam, false);
                        relationMgr.add(rawRelation);
                        RelationEventLogUtil.createLogsForAddRelation(entityInstance, rawRelation);
                    } catch (GraphDbException e) {
                        // A GraphDbException ends the loop with an unchecked exception, so uids
                        // after the failing one get no relation; deletes and adds made earlier in
                        // this call are not undone here.
                        throw new RuntimeException("An error occured in saving relation", e);
                    }
                }

                // The field's value is rebuilt as an array of the chosen uid strings, empty when
                // the input was null or not an array.
                return JacksonUtils.serializeObjectAsJsonNode(userSelectedInstanceUids);

            }

            @Override
            public boolean shouldProcessSingleField(PropertyInstance propertyInstance) {
                return false;
            }

            @Override
            public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entity) {
                JsonNode data = singlePropertyInstance.getData(); // String entityUid

                if (!singlePropertyInstance.getPropertyInfo().getType().equals("relation_view")) {
                    return data; // return intact
                }

                // put user selected Uid in this variable
                String newEntityUid = null;
                
                // An array in a single field is logged and treated like an empty value, so
                // newEntityUid stays null.
                if (!JacksonUtils.isNull(data)) {
                    if (data.isArray()) {
                        logger.warn("Single relationView field is array, singlePropertyInstance " + singlePropertyInstance);
                        // will be ignore not proccessing
                    } else {
                        newEntityUid = data.asText();
                    }
                }

                String entityInstanceUid = entityInstance.getUid();
                String entityTypeKey = entityInstance.getEntityTypeKey();

                RelationViewTypeParam relationViewTypeParam = relationMgr.getRelationViewTypeParam(singlePropertyInstance.getPropertyInfo());
                List<Relation> existMatchedRelations = relationMgr.getMatchedRelationViews(entityTypeKey, entityInstanceUid, false, singlePropertyInstance.getPropertyInfo().getName());

                boolean isNewEntityUidExist = false;
                // With newEntityUid null, equals never matches, so every matched relation is
                // deleted. Otherwise only relations touching the chosen uid at neither end are
                // deleted, and all that touch it are kept.
                for (Relation relation : existMatchedRelations) {
                    String relationUid = relation.getUid();
                    boolean isExist = false;

                    if (relation.getSourceEntityUid().equals(newEntityUid) || relation.getDestEntityUid().equals(newEntityUid)) {
                        isExist = true;
                        isNewEntityUidExist = true;
                    }

                    if (!isExist) {
                        logger.debug("Relation " + relation + " will be delete (change isDeleted value) because dont exist in propertyInstance" + singlePropertyInstance);
                        relationMgr.changeIsDeletedToTrue(relationUid);
                        RelationEventLogUtil.createLogsForDeleteRelation(entityInstance, relation);
                    }
                }

                // A relation is added only when a uid was chosen and no stored relation already
                // touches it. Example: stored relations to C and D with D chosen: C is deleted, D
                // is kept, and nothing is added.
                if (newEntityUid != null && isNewEntityUidExist == false) {
                    try {
                        Relation rawRelation = new Relation();
                        rawRelation.setUid(uidGenerator.generateUid());
                        rawRelation.setSourceEntityUid(entityInstanceUid);
                        rawRelation.setSourceEntityType(entityTypeKey);
                        rawRelation.setDestEntityUid(newEntityUid);
                        rawRelation = relationMgr.modifyRelationIfNeeded(rawRelation, relationViewTypeParam, false);
                        relationMgr.add(rawRelation);
                        RelationEventLogUtil.createLogsForAddRelation(entityInstance, rawRelation);
                    } catch (GraphDbException e) {
                        throw new RuntimeException("An error occured in saving relation", e);
                    }

                }
                // The field comes back as JSON null when nothing usable was chosen, otherwise as
                // the uid string.
                if (newEntityUid == null) {
                    return JsonNodeFactory.instance.nullNode();
                } else {
                    return JacksonUtils.serializeObjectAsJsonNode(newEntityUid);
                }

            }
        }, entityInstance, true);

        // The same entity object that was passed in is returned; the result of the iteration call
        // is not used.
        return entityInstance;
    }

}
