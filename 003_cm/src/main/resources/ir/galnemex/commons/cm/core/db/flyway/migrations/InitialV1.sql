-- Initial data of commons_cm, run by V2__InitialData: it splits this file at each semicolon and gives every
-- $UID of a statement one new uid, so no semicolon may stand inside a statement or a comment.
-- The root of the topic tree: the only topic without a parent (TopicDAO.getRoot).
INSERT INTO commons_cm.TOPICS (id, extuid, name, secretLevel, deleted) VALUES (nextval('commons_cm.TOPICS_SEQ'), '$UID', 'root', 1, false);
