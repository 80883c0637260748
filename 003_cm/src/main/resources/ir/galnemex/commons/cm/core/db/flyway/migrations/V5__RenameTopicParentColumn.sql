-- V4 reads the parent of a topic as parentTopicId; BaseTopic.PROPCOLUMN_PARENT and V24 call it parentId.
ALTER TABLE commons_cm.TOPICS RENAME COLUMN parentTopicId TO parentId;
