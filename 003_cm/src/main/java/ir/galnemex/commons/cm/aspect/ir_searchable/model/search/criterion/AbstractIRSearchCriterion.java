/*
 * Common base for search criteria that turn into Elasticsearch queries. Each criterion carries a
 * filter flag and a score weight fixed at construction; subclasses supply buildQuery, which
 * produces the Elasticsearch QueryBuilder, and getScore. Two static helpers read per-property
 * settings: the schema score from the property's search parameters, and the internal search
 * expression from the FieldInfo that the field-type handler builds for the property. toStringData
 * adds the flag and weight to the parent's description data.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.PropertyInfoSearchParamsParser;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.model.search.AbstractSearchCriterion;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.index.query.QueryBuilder;

public abstract class AbstractIRSearchCriterion extends AbstractSearchCriterion {

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // fields
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    @Override
    protected Map<String, Object> toStringData() {
        // Extends the parent's map instead of replacing it; the flag is reported under the key
        // "effect", not "isFilter".
        Map<String, Object> data = super.toStringData();

        data.put("effect", isFilter);
        data.put("score", score);

        return data;
    }

    protected boolean isFilter;
    /**
     * Weight given by the caller; the subclasses here multiply it by a property's schema score.
     */
    protected float score;

    /**
     * One logger shared by all subclasses, named after this base class.
     */
    protected static final Logger _logger = Logger.getLogger(AbstractIRSearchCriterion.class);
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // constructors
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public AbstractIRSearchCriterion(Boolean isFilter, float score) {
        super();
        this.score = score;
        // The Boolean argument is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        this.isFilter = isFilter;
    }

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // query functions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public abstract QueryBuilder buildQuery() throws InvalidSearchQueryException;

    /**
     * Returns the primitive field boxed as Boolean, so the result is never null.
     */
    public Boolean isFilter() {
        return isFilter;
    }

    /**
     * Left abstract so each subclass decides how the weight combines with the fields it searches.
     */
    public abstract float getScore();

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // other functions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    protected static float getSchemaScore(PropertyInfo propInfo) {
        // Only delegates to PropertyInfoSearchParamsParser.getScore, giving the schema-level score
        // of one property.
        return PropertyInfoSearchParamsParser.getScore( propInfo );
    }

    protected static String getInternalSearchExpression(PropertyInfo propInfo) {
        FieldInfo<?> fieldInfo = FieldTypeHandlerManager.getInstance().getHandler( propInfo ).createFieldInfo(
                propInfo );
        // A handler may produce no FieldInfo for a property; null is then handed back instead of
        // an expression, and callers must handle it.
        if (fieldInfo == null) {
            return null;
        }
        return fieldInfo.getInternalSearchExpression();
    }

}
