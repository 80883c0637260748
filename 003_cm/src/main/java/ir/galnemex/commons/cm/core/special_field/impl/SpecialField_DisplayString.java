/*
 * Describes the display-string field: a non-searchable string property whose initial value the
 * entity instance computes itself. It appears in every extent and adds no index.
 */
package ir.galnemex.commons.cm.core.special_field.impl;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;

public class SpecialField_DisplayString implements SpecialField {

	public static final String FIELD_NAME = "_displayString";
	private static final String FIELD_TYPE = "string";
	private static final String FIELD_LABEL = "displayString";
	private static final boolean SEARCHABLE = false;

	@Override
	public String getFieldName() {
		return FIELD_NAME;
	}

	@Override
	public boolean isPresentInAllExtents() {
		return true;
	}

	/**
	 * Created once per object and returned by getPropertyInfo on every call.
	 */
	private PropertyInfo propertyInfo = createProperty();

	private PropertyInfo createProperty() {
		return new PropertyInfo(FIELD_NAME, FIELD_TYPE, FIELD_LABEL, SEARCHABLE);
	}

	@Override
	public PropertyInfo getPropertyInfo() {
		return propertyInfo;
	}

	@Override
	public FieldInfo<?> createFieldInfo() {
		return new FieldInfo_String(getFieldName(), getFieldName(), getFieldName(), FIELD_TYPE, MessageServiceUtil.createVerbatimKey(FIELD_LABEL), SEARCHABLE, false);
	}

	@Override
	public void setInitValueFor(EntityInstance entityInstance) {
		// The text is computed once, when this runs, from whatever the instance holds at that
		// moment. Nothing in this class recomputes it if the instance changes later.
		entityInstance.put(FIELD_NAME, entityInstance.evaluateDisplayString());
	}

	@Override
	public void addIndexIfNeeded(BasicDBObject indices) {
		// do nothing
	}

}
