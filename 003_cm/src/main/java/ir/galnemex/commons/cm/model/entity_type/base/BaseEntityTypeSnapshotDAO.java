package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeSnapshotDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

/**
 * <p>
 * This generated class provides the base implementation for
 * <a href="EntityTypeSnapshot.html">EntityTypeSnapshot</a> data access
 * object. If there is a need to add base implementation to <a
 * href="ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeSnapshotDAO.html">EntityTypeSnapshotDAO</a>,
 * then {@link BaseAbstractEntityDAO} is the place to do that.
 * </p>
 * 
 */
public abstract class BaseEntityTypeSnapshotDAO extends BaseAbstractEntityDAO<EntityTypeSnapshot, Long> {
	/**
	 * Helper method to obtain a managed instance of {@link EntityTypeSnapshotDAO} from
	 * {@link ApplicationContext} by looking up a bean with type
	 * EntityTypeSnapshotDAO.class .
	 * 
	 * @return A managed instance of EntityTypeSnapshotDAO, never {@code null}.
	 * @throws NoSuchBeanDefinitionException
	 *             if there's no EntityTypeSnapshotDAO bean found in
	 *             ApplicationContext or more than one EntityTypeSnapshotDAO bean
	 *             exists.
	 * @throws BeansException
	 *             if sub systems fail to initialize the context.
	 * @throws IllegalStateException
	 *             if the application context is not initialized or it's
	 *             initialization failed.
	 */
	public static EntityTypeSnapshotDAO getInstance() {
		// Looked up on every call rather than cached, so it needs an initialized application
		// context each time.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityTypeSnapshotDAO.class);
	}
	
	/**
	 * The entity class this DAO works with.
	 */
	public Class<EntityTypeSnapshot> getReferenceClass() {
		return EntityTypeSnapshot.class;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long getId(EntityTypeSnapshot entityTypeSnapshot) {
		return entityTypeSnapshot.getId();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntityTypeSnapshot getByExtuid(String extuid) {
		// Finds the single snapshot whose extuid property equals the argument. initialize() fills
		// that property with a generated uid.
		return getByUniqueProp("extuid", extuid);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(EntityTypeSnapshot entityTypeSnapshot) {
		// Base initialization runs first. The extuid set below is therefore the value left on the
		// entity.
		super.initialize(entityTypeSnapshot);
		// Generate extuid
		entityTypeSnapshot.setExtuid(generateUid());
	}
}
