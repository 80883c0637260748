/*
 * Describes the deletion flag field: a searchable property typed as boolean that starts out false
 * on each newly initialised instance. It appears in every extent and requests no index.
 */
package ir.galnemex.commons.cm.core.special_field.impl;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;

public class SpecialField_IsDeleted implements SpecialField {

	public static final String FIELD_NAME = "_isDeleted";
	private static final String FIELD_TYPE = "boolean";
	private static final String FIELD_LABEL = "isDeleted";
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
	 * Built once per object and shared by every getPropertyInfo call.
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
		// Every instance starts as not deleted. The autoboxed Boolean false is stored, so the
		// field is set rather than left absent.
		entityInstance.put(FIELD_NAME, false);
	}

	@Override
	public void addIndexIfNeeded(BasicDBObject indices) {
		// Do nothing
	}

}
