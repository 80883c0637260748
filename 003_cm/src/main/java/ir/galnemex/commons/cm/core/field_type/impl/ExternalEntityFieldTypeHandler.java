package ir.galnemex.commons.cm.core.field_type.impl;

import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;

/**
 * An abstract implementation of
 * {@link ir.galnemex.commons.cm.core.field_type.FieldTypeHandler FieldTypeHandler} which serves as a common base
 * for types that refer to External Entities.
 */
public abstract class ExternalEntityFieldTypeHandler extends AbstractFieldTypeHandler {

}
