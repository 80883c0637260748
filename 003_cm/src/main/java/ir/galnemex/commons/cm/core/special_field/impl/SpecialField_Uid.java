/*
 * Describes the uid field: a non-searchable string property that receives a generated identifier
 * when an instance is initialised. It also implements MongoIndexes and is the only default special
 * field that adds a database index.
 */
package ir.galnemex.commons.cm.core.special_field.impl;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class SpecialField_Uid implements SpecialField, MongoIndexes {

	public static final String FIELD_NAME = "_uid";
	private static final String FIELD_TYPE = "string";
	private static final String FIELD_LABEL = "uid";
	private static final boolean SEARCHABLE = false;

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
		return new FieldInfo_String(getFieldName(), getFieldName(), getFieldName(), FIELD_TYPE, MessageServiceUtil.createVerbatimKey(FIELD_LABEL), SEARCHABLE, false);
	}

	/**
	 * Filled by Spring injection. setInitValueFor asks it for a new value on every call, so it
	 * must be set first.
	 */
	@Autowired
	private UidGenerator uidGenerator;

	@Override
	public void setInitValueFor(EntityInstance entityInstance) {
		entityInstance.put(FIELD_NAME, uidGenerator.generateUid());
	}

	@Override
	public void addIndexIfNeeded(BasicDBObject indices) {
		// Adds _uid with value 1, MongoDB's ascending order, to the caller's index spec in place;
		// starting from an empty spec, the result is { _uid: 1 }.
		indices.append(FIELD_NAME, 1);
	}

}
