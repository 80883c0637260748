-- Tables of the content-management part (003_cm) in schema commons_cm, as the first Java migrations find them
-- (V2 fills TOPICS from InitialV1.sql, V4 numbers the topics by parentTopicId). Flyway creates the schema itself.
-- Columns as in the Base* classes' PROPCOLUMN_* constants; names are unquoted, so PostgreSQL keeps them in lower case.
CREATE SEQUENCE commons_cm.ENTITY_TYPES_SEQ;
CREATE TABLE commons_cm.ENTITY_TYPES (
    id bigint PRIMARY KEY,
    key_ varchar(255) NOT NULL UNIQUE,
    name varchar(255),
    icon varchar(255),
    rawJsonSchema text,
    processedJsonSchema text,
    weak boolean NOT NULL DEFAULT false,
    collectionName varchar(255),
    hotkey varchar(255),
    -- EntityTypeDAO_JDBC.save does not write it.
    archive boolean NOT NULL DEFAULT false,
    docxExportTemplate varchar(255),
    parentEntityTypeId bigint REFERENCES commons_cm.ENTITY_TYPES (id)
);

CREATE SEQUENCE commons_cm.TOPICS_SEQ;
CREATE TABLE commons_cm.TOPICS (
    id bigint PRIMARY KEY,
    extuid varchar(255) NOT NULL UNIQUE,
    name varchar(255),
    secretLevel integer NOT NULL,
    deleted boolean NOT NULL,
    -- Renamed to parentId by V5. Both columns below are written by the parent's children list after the insert.
    parentTopicId bigint REFERENCES commons_cm.TOPICS (id),
    indexInParent integer
);
