package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeSnapshotDAO;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.ReadTransactional;

/**
 * <p>
 * This generated class provides the base implementation for
 * <a href="EntityTypeSnapshot.html">EntityTypeSnapshot</a> manager. If there is
 * a need to add some base implementation to <a
 * href="ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr.html">EntityTypeSnapshotMgr</a>
 * , then {@link BaseAbstractEntityMgr} is the place to do that.
 * </p>
 * 
 */
public abstract class BaseEntityTypeSnapshotMgr extends BaseAbstractEntityMgr<EntityTypeSnapshot, Long> {
	/**
	 * Set once in the constructor; getDAO() always returns this same bean.
	 */
	private EntityTypeSnapshotDAO entityTypeSnapshotDAO;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EntityTypeSnapshotDAO getDAO() {
		return entityTypeSnapshotDAO;
	}
	
	/**
	 * Fetches the DAO bean from the application context. The context must be initialized before
	 * any manager is constructed, or construction fails with the exceptions listed on
	 * getInstance().
	 */
	protected BaseEntityTypeSnapshotMgr() {
		entityTypeSnapshotDAO = EntityTypeSnapshotDAO.getInstance();
	}
	
	/**
	 * Helper method to obtain a managed instance of {@link EntityTypeSnapshotMgr} from
	 * {@link ApplicationContext} by looking up a bean with type
	 * EntityTypeSnapshotMgr.class .
	 * 
	 * @return A managed instance of EntityTypeSnapshotMgr, never {@code null}.
	 * @throws NoSuchBeanDefinitionException
	 *             if there's no EntityTypeSnapshotMgr bean found in
	 *             ApplicationContext or more than one EntityTypeSnapshotMgr bean
	 *             exists.
	 * @throws BeansException
	 *             if sub systems fail to initialize the context.
	 * @throws IllegalStateException
	 *             if the application context is not initialized or it's
	 *             initialization failed.
	 */
	public static EntityTypeSnapshotMgr getInstance() {
		// Resolved on each call, not cached.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityTypeSnapshotMgr.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@ReadTransactional
	public EntityTypeSnapshot getByExtuid(String extuid) {
		// Runs inside a read transaction and delegates to the DAO captured at construction.
		return getDAO().getByExtuid(extuid);
	}
}
