/*
 * Concrete snapshot type; its fields, equality and hashing come from BaseEntityTypeSnapshot.
 */
package ir.galnemex.commons.cm.model.entity_type;

import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeSnapshot;

public class EntityTypeSnapshot extends BaseEntityTypeSnapshot {

	private static final long serialVersionUID = 1L;

}
