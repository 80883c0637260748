/*
 * Keeps one EntityInstanceDraftMgr per entity type key in a static concurrent map. getMgr first
 * checks that the key names an existing entity type, then creates a plain EntityInstanceDraftMgr
 * on first request. A second lookup under the class lock makes concurrent first calls create only
 * one manager.
 */
package ir.galnemex.commons.cm.model.entity_instance_draft.logic;

import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityInstanceDraftMgrProvider {

	private static transient Map<String, EntityInstanceDraftMgr> mgrInstancesMap = new ConcurrentHashMap<String, EntityInstanceDraftMgr>();

	/**
	 * Instantiates through the no-arg constructor, sets the key and replaces any existing entry
	 * for it; reflective failures become IllegalArgumentException.
	 */
	protected static synchronized EntityInstanceDraftMgr addMgr(final String entityTypeKey,
			final Class<? extends EntityInstanceDraftMgr> mgrClass) {
		EntityInstanceDraftMgr mgr;
		try {
			mgr = mgrClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}

		mgr.setEntityTypeKey(entityTypeKey);
		mgrInstancesMap.put(entityTypeKey, mgr);

		return mgr;
	}

	public static EntityInstanceDraftMgr getMgr(final String entityTypeKey) throws EntityTypeNotFoundException {
		// just to make sure that it is a valid entityType!
		EntityTypeMgr.getInstance().getExistingByKey(entityTypeKey);
		EntityInstanceDraftMgr mgrInstance = mgrInstancesMap.get(entityTypeKey);
		if (mgrInstance == null) {
			synchronized (EntityInstanceDraftMgrProvider.class) {
				// Second read under the class lock; addMgr is also synchronized on the class, so
				// creation and registration are serialized.
				mgrInstance = mgrInstancesMap.get(entityTypeKey);
				if (mgrInstance == null) {
					mgrInstance = addMgr(entityTypeKey, EntityInstanceDraftMgr.class);
				}
			}
		}
		return mgrInstance;
	}

}
