/*
 * Describes the creator field: a searchable string property whose initial value is the username of
 * the current user in the CM context at the moment an instance is initialised. It adds no index,
 * and its property info is built once per object and then reused.
 */
package ir.galnemex.commons.cm.core.special_field.impl;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class SpecialField_Creator implements SpecialField {

	public static final String FIELD_NAME = "_creator";
	private static final String FIELD_TYPE = "string";
	private static final String FIELD_LABEL = "creator";
	private static final boolean SEARCHABLE = true;

	@Override
	public String getFieldName() {
		return FIELD_NAME;
	}

	@Override
	public boolean isPresentInAllExtents() {
		return true;
	}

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
		// Like the creation-date field, and unlike the display-string, is-deleted and uid fields,
		// this passes true as the last constructor argument.
		return new FieldInfo_String(fieldName, fieldName, fieldName, FIELD_TYPE, MessageServiceUtil.createVerbatimKey(FIELD_LABEL), SEARCHABLE, true);
	}

	/**
	 * Filled by Spring injection, and setInitValueFor needs it to be set before it is called.
	 */
	@Autowired
	private CmContextInterface cmContext;

	@Override
	public void setInitValueFor(EntityInstance entityInstance) {
		// Whatever getCurrentUserUsername returns is stored without any checks.
		entityInstance.put(FIELD_NAME, cmContext.getCurrentUserUsername());
	}

	@Override
	public void addIndexIfNeeded(BasicDBObject indices) {
		// do nothing
	}

}
