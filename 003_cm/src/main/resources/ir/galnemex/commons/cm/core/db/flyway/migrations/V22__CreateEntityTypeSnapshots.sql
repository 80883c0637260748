-- Snapshots of the entity types' schemas; V23 adds revision 0 for every existing entity type.
-- entityTypeId and revision are written by EntityType's snapshots list (revision = position in it) after the insert.
CREATE SEQUENCE commons_cm.ENTITY_TYPE_SNAPSHOTS_SEQ;
CREATE TABLE commons_cm.ENTITY_TYPE_SNAPSHOTS (
    id bigint PRIMARY KEY,
    extuid varchar(255) NOT NULL UNIQUE,
    rawJsonSchema text,
    creatorUsername varchar(255),
    creationDate timestamp,
    processedJsonSchema text,
    revision integer,
    entityTypeId bigint REFERENCES commons_cm.ENTITY_TYPES (id)
);
