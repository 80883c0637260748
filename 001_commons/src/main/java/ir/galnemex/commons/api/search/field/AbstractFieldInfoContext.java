/*
 * Holds a registry of field descriptors keyed by external name and turns JSON search criteria into
 * SearchCriterion objects. Subclasses register fields with putFieldInfo and may register extra
 * criterion factories. getSearchCriterion hands each JSON node, together with this context, to one
 * shared TypeBasedSearchCriterionFactory. That factory comes from a lazy holder that calls the
 * overridable createSearchCriterionFactory.
 */
package ir.galnemex.commons.api.search.field;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.criterion.SearchCriterionFactory;
import ir.galnemex.commons.api.search.criterion.TypeBasedSearchCriterionFactory;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFieldInfoContext<D> implements FieldInfoContext<D> {

	private final Map<String, FieldInfo<?>> fieldInfoMap = new HashMap<String, FieldInfo<?>>();

	/**
	 * A second field with the same external name replaces the first, since the map holds one entry
	 * per key.
	 */
	protected void putFieldInfo(FieldInfo<?> fieldInfo) {
		this.fieldInfoMap.put(fieldInfo.getExternalName(), fieldInfo);
	}

	@Override
	public FieldInfo<?> getFieldInfo(String fieldName) {
		// Returns null for a name that was never registered.
		return this.fieldInfoMap.get(fieldName);
	}

	@Override
	public Collection<FieldInfo<?>> getAllFieldInfo() {
		// This is the values view of the backing HashMap, so its order is unspecified and it
		// reflects later registrations.
		return this.fieldInfoMap.values();
	}

	protected boolean acceptCustomSearchCrtieria() {
		return false;
	}

	protected TypeBasedSearchCriterionFactory createSearchCriterionFactory() {
		TypeBasedSearchCriterionFactory ret = new TypeBasedSearchCriterionFactory();
		ret.setAcceptingCustomSearchCrtieria(acceptCustomSearchCrtieria());
		return ret;
	}

	/**
	 * Building through the overridable factory method lets a subclass's acceptCustomSearchCrtieria
	 * and createSearchCriterionFactory overrides decide how the shared factory is configured.
	 */
	private SynchronizedLazy<TypeBasedSearchCriterionFactory> syn_searchCriterionFactory = new AbstractNotNullSynchronizedLazy<TypeBasedSearchCriterionFactory>() {
		@Override
		public TypeBasedSearchCriterionFactory create() {
			return createSearchCriterionFactory();
		}
	};

	protected final TypeBasedSearchCriterionFactory getSearchCriterionFactory() {
		return this.syn_searchCriterionFactory.get();
	}

	protected final void addToSearchCriterionFactories(String searchCriterionTypeKey, SearchCriterionFactory searchCriterionFactory) {
		getSearchCriterionFactory().addToSearchCriterionFactories(searchCriterionTypeKey, searchCriterionFactory);
	}

	@Override
	public SearchCriterion getSearchCriterion(ObjectNode objectNode) throws InvalidSearchQueryDtoException {
		return getSearchCriterionFactory().create(objectNode, this);
	}

	@Deprecated
	protected final void initialize() {
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append(getClass().getSimpleName() + "{\n");
		for (Map.Entry<String, FieldInfo<?>> entry : this.fieldInfoMap.entrySet())
			res.append("\t" + entry.getKey() + ": " + entry.getValue() + "\n");
		res.append("}");
		return res.toString();
	}

}
