/*
 * Keeps the configured aspects and a separate list of aspects added automatically to entity types.
 * It builds a name-to-aspect map once, after dependency injection, for lookup by name. Callers
 * outside Spring reach the single bean through getInstance.
 */
package ir.galnemex.commons.cm.aspect;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

public class AspectManager {

	public static AspectManager getInstance() {
		// The bean is fetched from the application context on each call, so the context must be
		// initialized first.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(AspectManager.class);
	}

	private List<Aspect> aspectList = new ArrayList<Aspect>();

	public void setAspectList(List<Aspect> aspectList) {
		this.aspectList = aspectList;
	}

	public List<Aspect> getAspectList() {
		return aspectList;
	}

	// Used for automatic adding of aspects;eg. aspects that every entity_type
	// gets by default
	private List<Aspect> autoAddedAspects = new ArrayList<Aspect>();
	/**
	 * Built only in initMap, so replacing aspectList later does not change lookups.
	 */
	private Map<String, Aspect> aspectsMap;

	public void setAutoAddedAspects(List<Aspect> autoAddedAspects) {
		this.autoAddedAspects = autoAddedAspects;
	}

	public List<Aspect> getAutoAddedAspects() {
		return autoAddedAspects;
	}

	@PostConstruct
	protected void initMap() {
		aspectsMap = new HashMap<String, Aspect>();
		for (Aspect aspect : aspectList) {
			// If two aspects share a name, the later one in the list wins.
			aspectsMap.put(aspect.getName(), aspect);
		}
	}

	public Aspect getAspect(String aspectName) {
		// Returns null for an unknown name, and for any name before initMap has run.
		return aspectsMap.get(aspectName);
	}
}
