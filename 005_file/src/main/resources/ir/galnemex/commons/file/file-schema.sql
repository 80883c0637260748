-- Tables of the file part (005_file), as mapped in ir/galnemex/commons/file/model/*.hbm.xml.
-- Run at each start by file-context.xml; every statement leaves existing tables as they are.
CREATE SEQUENCE IF NOT EXISTS FILES_SEQ;
CREATE TABLE IF NOT EXISTS FILES (
    id bigint PRIMARY KEY,
    subtype varchar(255) NOT NULL,
    hashCodeString varchar(255) UNIQUE,
    name text,
    contentType varchar(255),
    modificationDate timestamp,
    creationDate timestamp,
    size bigint NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS FILE_CONTENTS_SEQ;
CREATE TABLE IF NOT EXISTS FILE_CONTENTS (
    id bigint PRIMARY KEY,
    subtype varchar(255) NOT NULL,
    legacy_data bytea,
    file_id bigint UNIQUE REFERENCES FILES (id),
    fsName varchar(255),
    editCounter integer NOT NULL
);
