/*
 * Base for criteria bound to a single property of an entity schema. It keeps that PropertyInfo,
 * scores itself as the criterion weight times the property's schema score, resolves the property's
 * internal search expression through its field-type handler, and adds the property to the
 * description data.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;

import java.util.Map;

public abstract class SingleFieldSearchCriterion extends AbstractIRSearchCriterion {

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // fields
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    @Override
    protected Map<String, Object> toStringData() {
        Map<String, Object> data = super.toStringData();

        // Added on top of the effect and score entries put in by the parent.
        data.put("propertyInfo", propertyInfo);

        return data;
    }

    /**
     * The one property this criterion searches; getScore and getInternalSearchExpression both read
     * it.
     */
    protected PropertyInfo propertyInfo;
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // constructors
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public SingleFieldSearchCriterion(Boolean isFilter, PropertyInfo propertyInfo, float score) {
        super( isFilter, score );
        // Stored as given, with no null check; later scoring and expression lookups rely on it.
        this.propertyInfo = propertyInfo;
    }

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // query functions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    @Override
    public float getScore() {
        // Example: a weight of 2 on a property whose schema score is 0.5 gives 2 × 0.5 = 1.0.
        return score * getSchemaScore( propertyInfo );
    }

    protected String getInternalSearchExpression() {
        // Chains straight onto createFieldInfo, so the handler must return a FieldInfo for
        // propertyInfo; a null one throws NullPointerException here, whereas the parent's static
        // helper returns null instead.
        return FieldTypeHandlerManager.getInstance().getHandler( propertyInfo ).createFieldInfo(
                propertyInfo ).getInternalSearchExpression();
    }

}
