package ir.galnemex.commons.cm.core.special_field;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

/**
 * Contract for a built-in field that entities carry alongside their schema-defined fields.
 * Implementations supply schema metadata, an initial value and an optional index entry.
 */
public interface SpecialField {

	/**
	 * Returns the field-name which includes the mandatory underscore-sign in the beginning of the name
	 * 
	 * @return
	 */
	public String getFieldName();

	/**
	 * If true then the field will be included for all extents, no matter if they belong to the hierarchy of a mixin or not
	 * 
	 * @return
	 */
	public boolean isPresentInAllExtents();

	/**
	 * Schema metadata for this field; the implementations build it once and return the same
	 * instance.
	 */
	public PropertyInfo getPropertyInfo();

	/**
	 * To create the FieldInfo that will be stored in schema-field
	 * 
	 * @return
	 */
	public FieldInfo<?> createFieldInfo();

	/**
	 * To set initial value of the field
	 * 
	 * @param entityInstance
	 */
	public void setInitValueFor(EntityInstance entityInstance);

	/**
	 * To add index for this field if it needs an index
	 * 
	 * @param indices
	 */
	public void addIndexIfNeeded(BasicDBObject indices);

}
