/*
 * Holds one relation between two entity instances. A relation has a source and a destination, each
 * named by an entity type key and an instance uid, plus labels, direction, weight, validity dates,
 * a deletion flag and attachments. Jackson serializes it through the annotated getters, several of
 * them under the FIELD_* names, and this is how RelationEventLogUtil turns a relation into a log
 * payload. fillSourceEntityData and fillDestEntityData enrich the object by loading the referenced
 * instance and copying its data in. When a load fails, the data field keeps its previous value and
 * the failure is only logged.
 */
package ir.galnemex.commons.cm.aspect.relation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.List;

import org.apache.log4j.Logger;

public class Relation {
    public static final String FIELD_RELATION_UID = "relationUid";
    public static final String FIELD_SOURCE_ENTITY_UID = "sourceEntityUid";
    public static final String FIELD_SOURCE_ENTITY_TYPE = "sourceEntityType";

    public static final String FIELD_DEST_ENTITY_UID = "destEntityUid";
    public static final String FIELD_DEST_ENTITY_TYPE = "destEntityType";
    public static final String FIELD_RELATION_DIRECTION = "relationDirection";
    public static final String FIELD_IS_DELETED = "isDeleted";
    public static final String FIELD_ATTACHMENTS = "attachments";

    public static final String FIELD_RELATION_TYPE_KEY = "relationTypeKey";
    public static final String FIELD_FORWARD_RELATION_LABEL = "forwardRelationLabel";
    public static final String FIELD_BACKWARD_RELATION_LABEL = "backwardRelationLabel";
    public static final String FIELD_DEST_ENTITY_FIELD_NAME = "destEntityFieldName";


    /**
     * Direction codes. Code that uses them tests only for equality with DIRECTION_TWO_WAY or
     * DIRECTION_ONE_WAY, so any other value counts as neither.
     */
    public static final int DIRECTION_ONE_WAY = 1;
    public static final int DIRECTION_TWO_WAY = 2;

    /**
     * Applied by the no-arg constructor and by the two shorter constructors; stored as 5.0 because
     * relationWeight is a double.
     */
    public static final int DEFAULT_RELATION_WEIGHT = 5;
    /**
     * Used only by the two fill methods to report failed lookups.
     */
    private final static transient Logger logger = Logger.getLogger(Relation.class);
    private String uid;
    private String description;
    private String sourceEntityUid;
    private String sourceEntityType;
    private String sourceEntityFieldName;
    /**
     * Stays null until fillSourceEntityData succeeds or the setter is called.
     */
    private JsonNode sourceEntityData;

    private String destEntityUid;
    private String destEntityType;
    private String destEntityFieldName;
    /**
     * Stays null until fillDestEntityData succeeds or the setter is called.
     */
    private JsonNode destEntityData;

    private String forwardRelationLabel;
    private String backwardRelationLabel;
    /**
     * A no-arg-constructed relation holds 0 here, which matches neither direction constant, until
     * setRelationDirection is called.
     */
    private int relationDirection;
    private double relationWeight;

    /**
     * The Java property is uid, but the JSON name is relationUid.
     */
    @JsonProperty(FIELD_RELATION_UID)
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty(FIELD_SOURCE_ENTITY_UID)
    public String getSourceEntityUid() {
        return sourceEntityUid;
    }

    public void setSourceEntityUid(String sourceEntityUid) {
        this.sourceEntityUid = sourceEntityUid;
    }

    @JsonProperty(FIELD_SOURCE_ENTITY_TYPE)
    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }

    @JsonProperty
    public String getSourceEntityFieldName() {
        return sourceEntityFieldName;
    }

    public void setSourceEntityFieldName(String sourceEntityFieldName) {
        this.sourceEntityFieldName = sourceEntityFieldName;
    }

    @JsonProperty
    public JsonNode getSourceEntityData() {
        return sourceEntityData;
    }

    public void setSourceEntityData(JsonNode sourceEntityData) {
        this.sourceEntityData = sourceEntityData;
    }

    /**
     * Loads the source instance by type key and uid, passing hasAccessToDeletedEntities through as
     * the lookup's third argument, and stores its data.
     */
    public void fillSourceEntityData(boolean hasAccessToDeletedEntities) {
        EntityInstance sourceEntityInstance;
        try {
            sourceEntityInstance = EntityInstanceMgrProvider.getMgr(getSourceEntityType()).getByUid(getSourceEntityUid(), "list",
                    hasAccessToDeletedEntities);
            // The instance's data node is stored as returned, with no copy made here.
            setSourceEntityData(sourceEntityInstance.getData());
        } catch (EntityObjectNotFoundException | EntityTypeNotFoundException e) {
            // In this case the entityType and (or) entityInstance might have been deleted, but the relation or entityInstance is not aware of that and tries
            // to enrich it.
            logger.warn("EntityType or EntityInstance not found in Relation enrichment" + e.getMessage());
        } catch (AccessDeniedException e) {
            // The current user most likely doesn't have access to this entityType and(or) the entityInstance
            logger.warn("Don't have Access in Relation enrichment; " + e.getMessage());
        }
    }

    @JsonProperty(FIELD_DEST_ENTITY_UID)
    public String getDestEntityUid() {
        return destEntityUid;
    }

    public void setDestEntityUid(String destEntityUid) {
        this.destEntityUid = destEntityUid;
    }

    @JsonProperty(FIELD_DEST_ENTITY_TYPE)
    public String getDestEntityType() {
        return destEntityType;
    }

    public void setDestEntityType(String destEntityType) {
        this.destEntityType = destEntityType;
    }

    @JsonProperty(FIELD_DEST_ENTITY_FIELD_NAME)
    public String getDestEntityFieldName() {
        return destEntityFieldName;
    }

    public void setDestEntityFieldName(String destEntityFieldName) {
        this.destEntityFieldName = destEntityFieldName;
    }

    @JsonProperty
    public JsonNode getDestEntityData() {
        return destEntityData;
    }

    public void setDestEntityData(JsonNode objectNode) {
        destEntityData = objectNode;
    }

    /**
     * Does the same for the destination, but when the first lookup reports not found, it runs a
     * second lookup to decide which message to log.
     */
    public void fillDestEntityData(boolean hasAccessToDeletedEntities) {
        EntityInstance destEntityInstance;
        try {
            destEntityInstance = EntityInstanceMgrProvider.getMgr(getDestEntityType()).getByUid(getDestEntityUid(), "list",
                    hasAccessToDeletedEntities);
            setDestEntityData(destEntityInstance.getData());
        } catch (EntityObjectNotFoundException | EntityTypeNotFoundException e) {
            // In this case the entityType and (or) entityInstance might have been deleted, but the relation or entityInstance is not aware of that and tries
            // to enrich it.
            try {
                // This two-argument lookup is used only to choose the log message below. Its
                // result is discarded, and destEntityData is not set from it.
                EntityInstanceMgrProvider.getMgr(getDestEntityType()).getByUid(getDestEntityUid(), true);
                logger.info("EntityType or EntityInstance not found in Relation enrichment(But exists in db)");
                logger.debug("The exception: ", e);
            } catch (EntityObjectNotFoundException | EntityTypeNotFoundException e1) {
                logger.info("EntityType or EntityInstance not found in Relation enrichment(Realy doesn't exists in db)");
                logger.debug("The exception: ", e1);
            } catch (AccessDeniedException e1) {
                // The current user most likely doesn't have access to this entityType and(or) the entityInstance
                logger.info("Don't have Access in Relation enrichment(But realy exists)");
                logger.debug("The exception: ", e1);
            }
        } catch (AccessDeniedException e) {
            // Access denied on the first lookup is logged without a second lookup.
            logger.info("Don't have Access in Relation enrichment(But realy exists)", e);
            logger.debug("The exception: ", e);
        }
    }

    @JsonProperty(FIELD_FORWARD_RELATION_LABEL)
    public String getForwardRelationLabel() {
        return forwardRelationLabel;
    }

    public void setForwardRelationLabel(String forwardRelationLabel) {
        this.forwardRelationLabel = forwardRelationLabel;
    }

    @JsonProperty(FIELD_BACKWARD_RELATION_LABEL)
    public String getBackwardRelationLabel() {
        return backwardRelationLabel;
    }

    public void setBackwardRelationLabel(String backwardRelationLabel) {
        this.backwardRelationLabel = backwardRelationLabel;
    }

    @JsonProperty(FIELD_RELATION_DIRECTION)
    public int getRelationDirection() {
        return relationDirection;
    }

    public void setRelationDirection(int relationDirection) {
        this.relationDirection = relationDirection;
    }

    /**
     * Numeric weight. The no-arg and shorter constructors set it to 5.0, and the full constructor
     * takes an int that is widened to double.
     */
    @JsonProperty
    public double getRelationWeight() {
        return relationWeight;
    }

    public void setRelationWeight(double relationWeight) {
        this.relationWeight = relationWeight;
    }



    /**
     * Defaults to false and is serialized under "isDeleted".
     */
    private boolean deleted = false;
    /**
     * fromDate and toDate are 0 unless set, because no constructor assigns them.
     */
    private long fromDate;
    private long toDate;

    private String relationTypeKey;

    /**
     * Jackson writes the boolean under "isDeleted", not the bean-derived name "deleted".
     */
    @JsonProperty(FIELD_IS_DELETED)
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JsonProperty
    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    @JsonProperty
    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    @JsonProperty(FIELD_RELATION_TYPE_KEY)
    public String getRelationTypeKey() {
        return relationTypeKey;
    }

    public void setRelationTypeKey(String relationTypeKey) {
        this.relationTypeKey = relationTypeKey;
    }

    /**
     * Stays null unless set; no constructor assigns it.
     */
    private List<AttachmentData> attachments;

    @JsonProperty(FIELD_ATTACHMENTS)
    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
    }

    /**
     * Leaves every field at its Java default except relationWeight, which becomes 5.0.
     */
    public Relation() {
        super();
        this.relationWeight = DEFAULT_RELATION_WEIGHT;
    }

    /**
     * Chains to the full constructor with destEntityFieldName and backwardRelationLabel null and
     * the default weight.
     */
    public Relation(
            String relationUid,
            String relationTypeKey,
            int relationDirection,
            String forwardRelationLabel,
            String sourceEntityUid, String sourceEntityType, String sourceEntityFieldName,
            String destEntityUid, String destEntityType
    ) {
        this(relationUid, relationTypeKey, relationDirection, forwardRelationLabel, sourceEntityUid, sourceEntityType, sourceEntityFieldName, destEntityUid,
                destEntityType, null, null, DEFAULT_RELATION_WEIGHT);
    }

    /**
     * Chains to the full constructor with the default weight.
     */
    public Relation(
            String relationUid,
            String relationTypeKey,
            int relationDirection,
            String forwardRelationLabel,
            String sourceEntityUid, String sourceEntityType, String sourceEntityFieldName,
            String destEntityUid, String destEntityType, String destEntityFieldName, String backwardRelationLabel
    ) {
        this(relationUid, relationTypeKey, relationDirection, forwardRelationLabel, sourceEntityUid, sourceEntityType, sourceEntityFieldName, destEntityUid,
                destEntityType, destEntityFieldName, backwardRelationLabel, DEFAULT_RELATION_WEIGHT);
    }

    /**
     * Sets identity, type key, direction, both endpoints, labels and weight. Description, entity
     * data, dates, deletion flag and attachments keep their defaults.
     */
    public Relation(
            String relationUid,
            String relationTypeKey,
            int relationDirection,
            String forwardRelationLabel,
            String sourceEntityUid, String sourceEntityType, String sourceEntityFieldName,
            String destEntityUid, String destEntityType, String destEntityFieldName, String backwardRelationLabel,
            int relationWeight
    ) {
        super();
        this.uid = relationUid;

        this.relationTypeKey = relationTypeKey;
        // Routed through the setter, which assigns the field directly.
        this.setRelationDirection(relationDirection);

        this.sourceEntityUid = sourceEntityUid;
        this.sourceEntityType = sourceEntityType;
        this.sourceEntityFieldName = sourceEntityFieldName;

        this.destEntityUid = destEntityUid;
        this.destEntityType = destEntityType;
        this.forwardRelationLabel = forwardRelationLabel;
        this.destEntityFieldName = destEntityFieldName;

        this.backwardRelationLabel = backwardRelationLabel;

        this.relationWeight = relationWeight;
    }

    /**
     * Builds a multi-line summary with a line break before each field. It leaves out description,
     * entity data, dates and the deletion flag, and weight and attachments come after the closing
     * bracket.
     */
    @Override
    public String toString() {
        return "Relation [" + "sourceEntityUid=" + sourceEntityUid + ",\n sourceEntityType=" + sourceEntityType + ",\n sourceEntityFieldName="
                + sourceEntityFieldName + ",\n destEntityUid=" + destEntityUid + ",\n destEntityType=" + destEntityType + ",\n relationUid=" + uid
                + ",\n forwardRelationLabel=" + forwardRelationLabel + ",\n relationTypeKey=" + relationTypeKey + ",\n relationDirection=" + relationDirection
                + ",\n destEntityFieldName=" + destEntityFieldName + ",\n backwardRelationLabel=" + backwardRelationLabel + "]" + ",\n relationWeight="
                + relationWeight + ",\n attachments=" + attachments;
    }
}
