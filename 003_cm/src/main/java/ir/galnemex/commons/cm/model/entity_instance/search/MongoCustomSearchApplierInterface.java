/*
 * Callback contract that turns a SimpleCustomRestriction into MongoDB criteria appended to the
 * given criteria list.
 */
package ir.galnemex.commons.cm.model.entity_instance.search;

import com.mongodb.BasicDBList;

import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;

public interface MongoCustomSearchApplierInterface {

	void applyCustomRestriction(SimpleCustomRestriction customRestriction, BasicDBList criteriaSet);
}
