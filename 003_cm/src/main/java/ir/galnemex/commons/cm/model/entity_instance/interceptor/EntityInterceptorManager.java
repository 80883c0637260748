package ir.galnemex.commons.cm.model.entity_instance.interceptor;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A class to handle list of {@link IncomingEntityInterceptor} and
 * {@link OutgoingEntityInterceptor}<br>
 */
public class EntityInterceptorManager {
	/**
	 * Returns the bean from the Spring context, so callers share one configured instance.
	 */
	public static EntityInterceptorManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityInterceptorManager.class);
	}

	// ==========================Incoming====================================================

	private List<IncomingEntityInterceptor> incomingInterceptorList = getDefultIncomingInterceptors();

	/**
	 * Set the list of {@link IncomingEntityInterceptor} to be called by
	 * {@link #callIncomingInterceptors(EntityInstance, boolean)}
	 * 
	 * @param incomingInterceptors
	 *            List of {@link IncomingEntityInterceptor}
	 */
	public void setIncomingInterceptors(List<IncomingEntityInterceptor> incomingInterceptors) {
		// The list is stored as given, not copied, so later changes by the caller take effect. It
		// must not be null, or the call methods will fail while iterating.
		this.incomingInterceptorList = incomingInterceptors;
	}

	/**
	 * Get the list of {@link IncomingEntityInterceptor} defined to be called by
	 * {@link #callIncomingInterceptors(EntityInstance, boolean)}
	 * 
	 */
	public List<IncomingEntityInterceptor> getIncomingInterceptors() {
		return incomingInterceptorList;
	}

	/**
	 * Starts empty, so until a list is set, entities pass through unchanged.
	 */
	private List<IncomingEntityInterceptor> getDefultIncomingInterceptors() {
		List<IncomingEntityInterceptor> result = new ArrayList<IncomingEntityInterceptor>();
		return result;
	}

	/**
	 * Run all {@link IncomingEntityInterceptor} registered as
	 * IncomingInterceptors for given {@link EntityInstance}
	 * 
	 * @param inputEntity
	 *            {@link EntityInstance} to run {@link IncomingEntityInterceptor}
	 *            against
	 * @param hasAccessToDeletedEntities
	 *            passed on to each interceptor
	 */
	public EntityInstance callIncomingInterceptors(EntityInstance inputEntity, boolean hasAccessToDeletedEntities) {
		// A null entity returns null without calling any interceptor.
		if (inputEntity == null)
			return null;
		EntityInstance entity = inputEntity;
		// Order matters: each interceptor receives the previous one's result. If one returns null,
		// the next one receives null.
		for (IncomingEntityInterceptor incomingInterceptor : this.incomingInterceptorList)
			entity = incomingInterceptor.intercept(entity, hasAccessToDeletedEntities);
		return entity;
	}

	// ==========================Outgoing====================================================
	private List<OutgoingEntityInterceptor> outgoingInterceptorList = getDefultOutgoingInterceptors();

	/**
	 * Set the list of {@link OutgoingEntityInterceptor} to be called by
	 * callOutgoingInterceptors
	 * 
	 * @param outgoingInterceptorList
	 *            List of {@link OutgoingEntityInterceptor}
	 */
	public void setOutgoingInterceptors(List<OutgoingEntityInterceptor> outgoingInterceptorList) {
		this.outgoingInterceptorList = outgoingInterceptorList;
	}

	/**
	 * Get the list of {@link OutgoingEntityInterceptor} defined to be called by
	 * callOutgoingInterceptors
	 * 
	 */
	public List<OutgoingEntityInterceptor> getOutgoingInterceptors() {
		return outgoingInterceptorList;
	}

	/**
	 * Starts empty, so until a list is set, outgoing entities pass through unchanged.
	 */
	private List<OutgoingEntityInterceptor> getDefultOutgoingInterceptors() {
		List<OutgoingEntityInterceptor> result = new ArrayList<OutgoingEntityInterceptor>();
		return result;
	}

	/**
	 * Run all {@link OutgoingEntityInterceptor} registered as
	 * OutgoingInterceptors for given {@link EntityInstance}
	 * 
	 * @param inputEntity
	 *            {@link EntityInstance} to run {@link OutgoingEntityInterceptor}
	 *            against
	 * @param extent
	 *            {@link String} extent the user has chosen to see the response;
	 *            "full" if blank
	 * @param depth
	 *            the depth that the user has chosen to see the response
	 * @param hasAccessToDeletedEntities
	 *            passed on to each interceptor
	 */
	public EntityInstance callOutgoingInterceptors(EntityInstance inputEntity, String extent, int depth,
			boolean hasAccessToDeletedEntities) {
		if (inputEntity == null)
			return null;
		// A null, empty or whitespace-only extent becomes "full" before any interceptor sees it.
		if (StringUtils.isBlank(extent))
			extent = "full";
		EntityInstance entity = inputEntity;
		for (OutgoingEntityInterceptor outgoingInterceptors : this.outgoingInterceptorList)
			entity = outgoingInterceptors.intercept(entity, extent, hasAccessToDeletedEntities);
		return entity;
	}

	/**
	 * Run all {@link OutgoingEntityInterceptor} registered as
	 * OutgoingInterceptors for given list of {@link EntityInstance}
	 * 
	 * @param inputEntityList
	 *            list of {@link EntityInstance}
	 * @param extent
	 *            {@link String} extent the user has chosen to see the response
	 * @param depth
	 *            the depth that the user has chosen to see the response
	 * @param hasAccessToDeletedEntities
	 *            passed on to each interceptor
	 */
	public List<EntityInstance> callOutgoingInterceptors(List<EntityInstance> inputEntityList, String extent, int depth,
			boolean hasAccessToDeletedEntities) {
		// The result has the same size and order as the input, and null elements come back as
		// null.
		List<EntityInstance> result = new ArrayList<EntityInstance>();
		for (EntityInstance inputEntity : inputEntityList)
			result.add(callOutgoingInterceptors(inputEntity, extent, depth, hasAccessToDeletedEntities));
		return result;
	}
}
