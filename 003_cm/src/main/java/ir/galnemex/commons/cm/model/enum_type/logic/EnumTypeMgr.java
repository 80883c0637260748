/*
 * Business layer over EnumTypeDAO: forwards list, lookup, update, delete and search, and adds two
 * rules, key uniqueness on add and an error for a missing type when checking members.
 */
package ir.galnemex.commons.cm.model.enum_type.logic;

import com.fasterxml.jackson.core.JsonProcessingException;

import ir.galnemex.commons.cm.model.enum_type.DuplicateEnumTypeException;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.EnumTypeNotFoundException;
import ir.galnemex.commons.cm.model.enum_type.dao.EnumTypeDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EnumTypeMgr {
	@Autowired
	private EnumTypeDAO dao;

	public static EnumTypeMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EnumTypeMgr.class);
	}

	public EnumType createNew() {
		return new EnumType();
	}

	public List<EnumType> list() {
		return dao.list();
	}

	/**
	 * @param enumKey
	 * @return null of enum with a given key was not exists.
	 */
	public EnumType getByKey(String enumKey) {
		return dao.getByKey(enumKey);
	}

	public void add(EnumType enumType) throws DuplicateEnumTypeException {
		// Looks the key up before saving, so a second type with the same key raises
		// DuplicateEnumTypeException instead of being inserted.
		EnumType oldEnumType = getByKey(enumType.getKey());
		if (oldEnumType != null)
			throw new DuplicateEnumTypeException();
		dao.save(enumType);
	}

	public void edit(EnumType enumType) {
		// Replaces the stored type with the same key; the key is the match criterion, so a type
		// whose key differs from every stored one updates nothing.
		dao.update(enumType);
	}

	public void delete(String enumTypeKey) {
		dao.delete(enumTypeKey);
	}

	/**
	 * Scans the type's members for an exact key match; an unknown type throws
	 * EnumTypeNotFoundException rather than returning false, and a null memberKey yields false.
	 */
	public boolean doesContainMember(String enumTypeKey, String memberKey) throws EnumTypeNotFoundException {
		EnumType enumType = getByKey(enumTypeKey);
		if (enumType == null)
			throw new EnumTypeNotFoundException(enumTypeKey);
		for (EnumMember enumMember : enumType.getMembers()) {
			if (enumMember.getKey().equals(memberKey))
				return true;
		}
		return false;
	}

	public List<EnumMember> search(String enumTypeKey, String queryString) throws JsonProcessingException, IOException {
		return dao.search(enumTypeKey, queryString);
	}

}
