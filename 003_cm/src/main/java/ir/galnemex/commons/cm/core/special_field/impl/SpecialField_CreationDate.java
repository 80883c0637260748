/*
 * Describes the creation-time field: a searchable date property, a timestamp field info for the
 * schema, and an initial value read from the clock when an instance is initialised. It adds no
 * index.
 */
package ir.galnemex.commons.cm.core.special_field.impl;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Timestamp;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;

import java.util.Date;

public class SpecialField_CreationDate implements SpecialField {

	public static final String FIELD_NAME = "_creationdDate";
	private static final String FIELD_TYPE = "date";
	private static final String FIELD_LABEL = "creationdDate";
	private static final boolean SEARCHABLE = true;

	@Override
	public String getFieldName() {
		return FIELD_NAME;
	}

	@Override
	public boolean isPresentInAllExtents() {
		return true;
	}

	/**
	 * Built once per object when it is constructed, so getPropertyInfo returns the same
	 * PropertyInfo on every call.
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
		String fieldName = getFieldName();
		return new FieldInfo_Timestamp(fieldName, fieldName, fieldName, FIELD_TYPE, MessageServiceUtil.createVerbatimKey(FIELD_LABEL), SEARCHABLE, true);
	}

	@Override
	public void setInitValueFor(EntityInstance entityInstance) {
		// Stores milliseconds since the Unix epoch as a long, not a Date, so readers of this field
		// must convert it back.
		long currentDate = (new Date()).getTime();
		entityInstance.put(FIELD_NAME, currentDate);
	}

	@Override
	public void addIndexIfNeeded(BasicDBObject indices) {
		// do nothing
	}

}
