/*
 * Hands out one EntityInstanceMgr per entity type key, creating a plain one on first request,
 * caching it in a concurrent map and checking on every request that the type exists.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityInstanceMgrProvider {
	private static transient Map<String, EntityInstanceMgr> mgrInstancesMap = new ConcurrentHashMap<String, EntityInstanceMgr>();

	/**
	 * Creates mgrClass through its no-argument constructor, binds it to the key and replaces any
	 * cached manager for that key; instantiation failures become IllegalArgumentException.
	 */
	protected synchronized static EntityInstanceMgr addMgr(String entityTypeKey, Class<? extends EntityInstanceMgr> mgrClass) {
		final EntityInstanceMgr mgr;
		try {
			mgr = mgrClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		mgr.setEntityTypeKey(entityTypeKey);
		mgrInstancesMap.put(entityTypeKey, mgr);
		return mgr;
	}

	public static EntityInstanceMgr getMgr(String entityTypeKey) throws EntityTypeNotFoundException {
		EntityInstanceMgr mgrInstance = mgrInstancesMap.get(entityTypeKey);
		if (mgrInstance == null) {
			mgrInstance = addMgr(entityTypeKey, EntityInstanceMgr.class);
		}
		EntityTypeMgr.getInstance().getExistingByKey(entityTypeKey); // Throws EntityTypeNotFoundException
		return mgrInstance;
	}
}
