/*
 * Holds the registry of special fields that every entity instance carries, and looks one up by its
 * underscore-prefixed name. The list starts with five default fields and can be replaced through
 * the setter. Once Spring runs initMap, the name map mirrors that list. getInstance fetches the
 * managed bean from the application context instead of building a new manager.
 */
package ir.galnemex.commons.cm.core.special_field;

import ir.galnemex.commons.cm.core.special_field.impl.SpecialField_CreationDate;
import ir.galnemex.commons.cm.core.special_field.impl.SpecialField_Creator;
import ir.galnemex.commons.cm.core.special_field.impl.SpecialField_DisplayString;
import ir.galnemex.commons.cm.core.special_field.impl.SpecialField_IsDeleted;
import ir.galnemex.commons.cm.core.special_field.impl.SpecialField_Uid;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

public class SpecialFieldManager {

	public static SpecialFieldManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(SpecialFieldManager.class);
	}

	// //////////////////// specialFields

	private List<SpecialField> specialFieldList = getDefaultSpecialFields();
	private Map<String, SpecialField> specialFieldMap;

	public void setSpecialFieldList(List<SpecialField> specialFieldList) {
		this.specialFieldList = specialFieldList;
	}

	public List<SpecialField> getSpecialFieldList() {
		return specialFieldList;
	}

	private List<SpecialField> getDefaultSpecialFields() {
		List<SpecialField> out = new ArrayList<SpecialField>();

		out.add(new SpecialField_Uid());
		out.add(new SpecialField_CreationDate());
		out.add(new SpecialField_Creator());
		out.add(new SpecialField_DisplayString());
		out.add(new SpecialField_IsDeleted());

		return out;
	}

	/**
	 * Runs once, after construction and injection, so only a list set before then gets indexed. If
	 * two fields share a name, the later one in the list wins.
	 */
	@PostConstruct
	protected void initMap() {
		specialFieldMap = new HashMap<String, SpecialField>();
		for (SpecialField specialField : specialFieldList) {
			specialFieldMap.put(specialField.getFieldName(), specialField);
		}
	}

	/**
	 * Works only after initMap has run, and returns null for a name that is not in the map.
	 */
	public SpecialField getSpecialField(String fieldName) {
		return specialFieldMap.get(fieldName);
	}

}
