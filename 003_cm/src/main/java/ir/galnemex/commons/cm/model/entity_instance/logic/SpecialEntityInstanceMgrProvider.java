/*
 * Registers custom EntityInstanceMgr subclasses for chosen entity type keys. A map from entity
 * type key to fully qualified class name is supplied through setManagers. After construction,
 * initialize resolves each class name and hands the key and class to
 * EntityInstanceMgrProvider.addMgr.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

public class SpecialEntityInstanceMgrProvider {

	private Map<String, String> managers = new HashMap<String, String>();

	public Map<String, String> getManagers() {
		return managers;
	}

	public void setManagers(Map<String, String> managers) {
		this.managers = managers;
	}

	/**
	 * Runs once after construction, so only the map present at that moment is registered; calling
	 * setManagers later registers nothing.
	 */
	@PostConstruct
	public void initialize() {
		for (Map.Entry<String, String> entry : managers.entrySet()) {
			EntityInstanceMgrProvider.addMgr(entry.getKey(), getClassByName(entry.getValue()));
		}
	}

	/**
	 * Loads the class by name and accepts it only if it is EntityInstanceMgr or a subtype. An
	 * unknown name or an unrelated class becomes IllegalArgumentException, which makes initialize
	 * fail.
	 */
	private static Class<? extends EntityInstanceMgr> getClassByName(final String className) {
		Class<?> mgrClass;
		try {
			mgrClass = Class.forName(className);

			if (EntityInstanceMgr.class.isAssignableFrom(mgrClass)) {
				@SuppressWarnings("unchecked")
				Class<? extends EntityInstanceMgr> res = (Class<? extends EntityInstanceMgr>) mgrClass;
				return res;
			} else {
				throw new IllegalArgumentException(mgrClass + " is not a child of " + EntityInstanceMgr.class);
			}

		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("unknown class name '" + className + "' as an EntityInstanceMgr", e);
		}

	}
}
