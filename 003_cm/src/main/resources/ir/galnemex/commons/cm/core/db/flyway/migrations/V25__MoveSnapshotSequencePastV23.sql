-- V23 numbers its snapshots itself (2, 3, ...); the sequence that Hibernate uses must start after them.
SELECT setval('commons_cm.ENTITY_TYPE_SNAPSHOTS_SEQ', (SELECT COALESCE(MAX(id), 0) + 1 FROM commons_cm.ENTITY_TYPE_SNAPSHOTS), false);
