/*
 * Collects search criteria, ordering, highlight fields and aggregations for one or more entity
 * types, runs them through a shared IRSearchQueryExecuter and maps the Elasticsearch response into
 * DTOs. Callers first configure the query with the add and set methods. Each public result method
 * then calls execute, which builds the query with buildQuery and passes the type keys, paging
 * window, highlight settings and aggregations to the executer. The result methods differ in how
 * they read hits: as uids, as uid and type pairs, as loaded entity instances, as highlight
 * fragments, or as aggregation buckets. Each result call runs a new search.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.AbstractIRSearchCriterion;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRCompositeRestriction;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.QueryComposition;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.HighlightSearchResponse;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.IRSearchResponseCollectionDTO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SingleHighlightedField;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SingleSearchTypeMapping;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.highlight.HighlightField;

public class IRSearchQuery {
	/**
	 * Entity types the search is limited to; their keys become the type list sent to the executer.
	 */
	private ArrayList<EntityType> entityType;
	/**
	 * Shared by all instances, looked up from the Spring context on first use and reused
	 * afterwards.
	 */
	private static IRSearchQueryExecuter executer;

	private static IRSearchQueryExecuter getIRSearchQueryExecuter() {
		if (executer == null)
			executer = ApplicationContextProvider
					.getInitializedApplicationContext().getBean(
							IRSearchQueryExecuter.class);
		return executer;
	}

	/**
	 * Each criterion is either a filter or part of the base query, decided by its isFilter flag
	 * when the query is built.
	 */
	private final List<AbstractIRSearchCriterion> criteria = new ArrayList<AbstractIRSearchCriterion>();

	public List<AbstractIRSearchCriterion> getCriteria() {
		return criteria;
	}

	public void addToCriteria(final AbstractIRSearchCriterion criterion) {
		criteria.add(criterion);
	}

	/**
	 * Passed unchanged to the executer on every execute call.
	 */
	private final List<OrderEntry> orderEntries = new ArrayList<OrderEntry>();

	public List<OrderEntry> getOrderEntries() {
		return orderEntries;
	}

	public void addToOrderEntries(final OrderEntry orderEntry) {
		orderEntries.add(orderEntry);
	}

	@Override
	public String toString() {
		// Prints each criterion and then each order entry on its own tab-indented line, inside
		// bracketed sections.
		final StringBuilder res = new StringBuilder(getClass()
				.getSimpleName() + "{" + "criteria: [\n");
		for (final SearchCriterion searchCriterion : criteria)
			res.append("\t" + searchCriterion + "\n");
		res.append("], orderEntries: [\n");
		for (final OrderEntry orderEntry : orderEntries)
			res.append("\t" + orderEntry + "\n");
		res.append("]}");

		return res.toString();
	}

	/**
	 * When false, buildQuery adds an _isDeleted = false filter; the flag is also forwarded when
	 * instances are loaded.
	 */
	private boolean hasAccessToDeleted;
	/**
	 * Tells IRCompositeRestriction how the non-filter criteria are combined into the base query.
	 */
	private QueryComposition nonFilterComposition;

	public IRSearchQuery(EntityType entityType, Boolean hasAccessToDeleted,
			QueryComposition nonFilterComposition) {
		super();
		this.entityType = new ArrayList<EntityType>();
		this.entityType.add(entityType);
		// The Boolean argument is unboxed into the primitive field.
		this.hasAccessToDeleted = hasAccessToDeleted;
		this.nonFilterComposition = nonFilterComposition;
	}

	public IRSearchQuery(ArrayList<EntityType> entityType,
			Boolean hasAccessToDeleted, QueryComposition nonFilterComposition) {
		super();
		// Copies the given list, so later changes to the caller's list do not change this query's
		// types.
		this.entityType = new ArrayList<EntityType>();
		this.entityType.addAll(entityType);
		this.hasAccessToDeleted = hasAccessToDeleted;
		this.nonFilterComposition = nonFilterComposition;
	}

	/**
	 * Every result method goes through here, and the query is rebuilt from the current state on
	 * each call.
	 */
	private SearchResponse execute(int from, int size, ArrayList<String> types)
			throws InvalidSearchQueryException {
		return getIRSearchQueryExecuter().execute(this.buildQuery(),
				getOrderEntries(), this.highlightFields, this.aggregations,
				from, size, types, getNoMatchSize(),this.highlighterPreTag,this.highlighterPostTag);
	}

	/**
	 * Forwarded to the executer with the highlight settings; it stays 0 unless setNoMatchSize is
	 * called.
	 */
	private int noMatchSize = 0;

	/**
	 * An empty or null list gives null, and a single filter is returned as is without wrapping.
	 * Otherwise all filters are joined by an and or or filter; for example, three filters with
	 * isAnd true give andFilter(f1, f2, f3).
	 */
	public static FilterBuilder combineFilterBuilders(
			ArrayList<FilterBuilder> filters, Boolean isAnd)
			 {
		if (filters == null || filters.size() == 0)
			return null;
		if (filters.size() == 1)
			return filters.get(0);
		if (isAnd)
			return FilterBuilders.andFilter(filters
					.toArray(new FilterBuilder[filters.size()]));
		else
			return FilterBuilders.orFilter(filters
					.toArray(new FilterBuilder[filters.size()]));
	}

	private QueryBuilder buildQuery() throws InvalidSearchQueryException {
		// Filter clauses, later joined as required must clauses of one bool filter, apart from the
		// base query's composition.
		ArrayList<QueryBuilder> filters = new ArrayList<>();

		ArrayList<AbstractIRSearchCriterion> baseQueries = new ArrayList<AbstractIRSearchCriterion>();

		// deleted entries are hidden unless the caller may see them
		if (!hasAccessToDeleted) {
			filters.add(QueryBuilders.termQuery("_isDeleted", false));
		}
		// Splits the criteria: filters build their own query now, and the rest are combined into
		// the base query below.
		for (AbstractIRSearchCriterion criterion : criteria) {
			if (criterion.isFilter())
				filters.add(criterion.buildQuery());
			else
				baseQueries.add(criterion);
		}
		QueryBuilder baseQuery = null;

		// With no base criteria every document matches, so only the filters narrow the results.
		if (baseQueries.isEmpty()) {
			baseQuery = QueryBuilders.matchAllQuery();
		} else {
			// Non-filter criteria are combined according to nonFilterComposition into one query.
			baseQuery = new IRCompositeRestriction(baseQueries,
					nonFilterComposition, 1.0F).buildQuery();
		}

		QueryBuilder resultQuery = null;

		// Without filters the base query is returned as is. Otherwise each filter query is wrapped
		// as a query filter and all of them are required through must. For example,
		// hasAccessToDeleted false and no criteria gives filtered(match_all, bool(must:
		// _isDeleted=false)).
		if (filters.isEmpty())
			resultQuery = baseQuery;
		else {
			BoolFilterBuilder totalFilter = FilterBuilders.boolFilter();
			for (QueryBuilder queryOfFilter : filters)
				totalFilter.must(FilterBuilders.queryFilter(queryOfFilter));
			resultQuery = QueryBuilders
					.filteredQuery(baseQuery, totalFilter);
		}

		return resultQuery;
	}

	/**
	 * Returns the keys of the entity types in list order, or null when there are none.
	 */
	private ArrayList<String> getType() {
		if (entityType != null && !entityType.isEmpty()) {
			ArrayList<String> out = new ArrayList<>();
			for (EntityType e : entityType) {
				out.add(e.getKey());
			}
			return out;
		} else {
			return null;
		}
	}

	/**
	 * The total count comes from the response's total hits, not from the page, so it can exceed
	 * the number of uids returned.
	 */
	public SimpleTabularCollectionDTO<String> getResultUids(int from, int size)
			throws InvalidSearchQueryException {
		SearchResponse response = execute(from, size, getType());
		long totalCount = response.getHits().getTotalHits();
		Collection<String> totalItems = this.getSearchResponseUids(response);
		return new SimpleTabularCollectionDTO<>(totalItems, totalCount, null);
	}

	public SimpleTabularCollectionDTO<EntityInstance> getResultEntityInstances(
			int from, int size, String extent)
			throws InvalidSearchQueryException, EntityObjectNotFoundException,
			EntityTypeNotFoundException, AccessDeniedException {

		SearchResponse response = execute(from, size, getType());

		long totalCount = response.getHits().getTotalHits();
		Collection<EntityInstance> totalItems = new ArrayList<>();
		// Each hit is loaded through the manager for its own type key, so a query over several
		// types returns instances of mixed types.
		for (IRSearchLightResponse resp : this.getSearchLighResponse(response)) {
			try {
				EntityInstance entity = EntityInstanceMgrProvider.getMgr(
						resp.getEntityTypeKey()).getByUid_Enriched(
						resp.getEntityInstanceUid(), extent,
						hasAccessToDeleted);
				totalItems.add(entity);
			} catch (Exception e) {
				logger.error(
						"Entity instance with uid: "
								+ resp.getEntityInstanceUid()
								+ ", entityTypeKey: " + resp.getEntityTypeKey()
								+ " could not add to results.", e);
			}
		}
		return new SimpleTabularCollectionDTO<EntityInstance>(totalItems,
				totalCount, null);
	}
	
	/**
	 * Runs with from 0, size 0 and null types instead of getType(), and reads only the aggregation
	 * named count_by_type. That name is looked up exactly, so such an aggregation must be among
	 * those added. The returned count is the number of buckets, not of documents.
	 */
	public SimpleTabularCollectionDTO<SingleSearchTypeMapping>   getEntityTypeCount() throws InvalidSearchQueryException{
		SearchResponse response = execute(0, 0, null);

	
		Collection<SingleSearchTypeMapping> totalItems = new ArrayList<>();
		
		Terms agg = response.getAggregations().get("count_by_type");
		for (Terms.Bucket bucket : agg.getBuckets()) {
			totalItems.add(new SingleSearchTypeMapping(bucket.getKey(), bucket.getDocCount()));
		}
		int totalCount  =totalItems.size();
		return new SimpleTabularCollectionDTO<SingleSearchTypeMapping>(totalItems,
				totalCount, null);
	}
	/**
	 * Collects the id of each hit in response order.
	 */
	private Collection<String> getSearchResponseUids(SearchResponse response) {
		Iterator<SearchHit> hits = response.getHits().iterator();
		List<String> outList = new ArrayList<>();
		while (hits.hasNext()) {
			SearchHit hit = hits.next();
			outList.add(hit.getId());
		}
		return outList;
	}

	public SimpleTabularCollectionDTO<IRSearchLightResponse> getSearchLighResponse(
			int from, int size) throws InvalidSearchQueryException {
		SearchResponse response = execute(from, size, getType());
		long totalCount = response.getHits().getTotalHits();
		Collection<IRSearchLightResponse> totalItems = this
				.getSearchLighResponse(response);
		return new SimpleTabularCollectionDTO<IRSearchLightResponse>(
				totalItems, totalCount, null);
	}

	/**
	 * Pairs each hit's id with its document type, which getResultEntityInstances then uses as the
	 * entity type key.
	 */
	private Collection<IRSearchLightResponse> getSearchLighResponse(
			SearchResponse response) {
		Iterator<SearchHit> hits = response.getHits().iterator();
		List<IRSearchLightResponse> outList = new ArrayList<>();
		while (hits.hasNext()) {
			SearchHit hit = hits.next();
			String id = hit.getId();
			String key = hit.getType();
			outList.add(new IRSearchLightResponse(id, key));
		}
		return outList;
	}

	/**
	 * Returns hit uids as getResultUids does; highlight fields go out with the search, but their
	 * fragments are not read here.
	 */
	public SimpleTabularCollectionDTO<String> getHighlightResult(int from,
			int size) throws InvalidSearchQueryException {
		SearchResponse response = execute(from, size, getType());
		long totalCount = response.getHits().getTotalHits();
		Collection<String> totalItems = this.getSearchResponseUids(response);
		return new SimpleTabularCollectionDTO<>(totalItems, totalCount, null);
	}

	/**
	 * Each entry is sent to the executer, and its field name is also the key used to read
	 * fragments back from each hit.
	 */
	private ArrayList<HighlightInfo> highlightFields = new ArrayList<>();

	public SimpleTabularCollectionDTO<HighlightSearchResponse> getResultHighlighted(
			int from, int size) throws InvalidSearchQueryException {
		SearchResponse response = execute(from, size, getType());
		long totalCount = response.getHits().getTotalHits();
		Iterator<SearchHit> hits = response.getHits().iterator();
		ArrayList<HighlightSearchResponse> outList = new ArrayList<>();
		// Every hit gets an entry, even when none of the registered fields produced fragments; its
		// field list is then empty.
		while (hits.hasNext()) {
			SearchHit hit = hits.next();
			String hitUid = hit.getId();
			ArrayList<SingleHighlightedField> highlightField = new ArrayList<>();
			for (HighlightInfo highlightFieldInfo : highlightFields) {
				HighlightField highlightFieldFragments = hit
						.getHighlightFields()
						.get(highlightFieldInfo.getFieldName());
				// A field with no fragments on this hit is skipped rather than added with an empty
				// list.
				if (highlightFieldFragments == null) {
					logger.trace("There is no highlight field in search query: "
							+ this);
					continue;
				}
				ArrayList<String> fragments = new ArrayList<>();
				for (Text fragment : highlightFieldFragments.fragments()) {
					fragments.add(fragment.string());
				}
				highlightField.add(new SingleHighlightedField(
						highlightFieldInfo.getFieldName(), fragments));
			}
			outList.add(new HighlightSearchResponse(hitUid, highlightField));

		}
		return new SimpleTabularCollectionDTO<HighlightSearchResponse>(outList,
				totalCount, null);
	}

	public IRSearchResponseCollectionDTO<HighlightSearchResponse> getIRSearchResult(
			int from, int size) throws InvalidSearchQueryException {
		// Only the execute call is timed, in milliseconds. After the next line, startTime holds
		// this elapsed time and is passed to the DTO as such.
		long startTime = new Date().getTime();
		SearchResponse response = execute(from, size, getType());
		startTime = new Date().getTime() - startTime;
		long totalCount = response.getHits().getTotalHits();
		Iterator<SearchHit> hits = response.getHits().iterator();
		ArrayList<HighlightSearchResponse> outList = new ArrayList<>();
		while (hits.hasNext()) {
			SearchHit hit = hits.next();
			String hitUid = hit.getId();
			ArrayList<SingleHighlightedField> highlightField = new ArrayList<>();
			// Fragments are gathered the same way as in getResultHighlighted.
			for (HighlightInfo highlightFieldInfo : highlightFields) {
				HighlightField highlightFieldFragments = hit
						.getHighlightFields()
						.get(highlightFieldInfo.getFieldName());
				if (highlightFieldFragments == null) {
					logger.trace("There is no highlight field in search query: "
							+ this);
					continue;
				}
				ArrayList<String> fragments = new ArrayList<>();
				for (Text fragment : highlightFieldFragments.fragments()) {
					fragments.add(fragment.string());
				}
				highlightField.add(new SingleHighlightedField(
						highlightFieldInfo.getFieldName(), fragments));
			}
			outList.add(new HighlightSearchResponse(hitUid, highlightField));
		}
		IRSearchResponseCollectionDTO<HighlightSearchResponse> outResponse = new IRSearchResponseCollectionDTO<>(
				outList, totalCount, null,startTime, null);
		// Each aggregation is read back as Terms by its own name, and its buckets become a map
		// from bucket key to document count. For example, buckets a:3 and b:1 give {a=3, b=1}.
		if (this.aggregations != null && !this.aggregations.isEmpty()) {
			for (IRSearchAggregation aggregation : this.aggregations) {
				Terms agg = response.getAggregations().get(
						aggregation.getName());
				Map<String, Long> detail = new HashMap<>();
				for (Terms.Bucket bucket : agg.getBuckets()) {
					detail.put(bucket.getKey(), bucket.getDocCount());
				}
				outResponse.AddAggregation(aggregation, detail);
			}
		}
		return outResponse;
	}

	/**
	 * The highlight field is the property's internal search expression, the same one
	 * IRSearchBucketAggregation uses for its field.
	 */
	public void addHighlightField(PropertyInfo propInfo, int fragmentSize,
			int fragmentNumber) {
		String fieldName = FieldTypeHandlerManager.getInstance()
				.getHandler(propInfo).createFieldInfo(propInfo)
				.getInternalSearchExpression();
		// A property without a search expression is logged and not added; highlight fields added
		// earlier are unaffected.
		if (fieldName == null) {
			logger.error("Error in highLight search, property: " + propInfo
					+ " dont have search experesion field name so it have null fieldName");
			return;
		}
		this.highlightFields.add(new HighlightInfo(fieldName, fragmentSize,
				fragmentNumber));
	}

	public int getNoMatchSize() {
		return noMatchSize;
	}

	public void setNoMatchSize(int noMatchSize) {
		this.noMatchSize = noMatchSize;
	}

	private static Logger logger = Logger.getLogger(IRSearchQuery.class);

	/**
	 * Null until an aggregation is added or a list is set; getIRSearchResult treats null and empty
	 * alike, and execute passes it as is.
	 */
	private ArrayList<IRSearchAggregation> aggregations;

	public void addAggregation(final IRSearchAggregation agg) {
		if (this.aggregations == null) {
			this.aggregations = new ArrayList<IRSearchAggregation>();
		}
		this.aggregations.add(agg);
	}

	/**
	 * Replaces any aggregations added earlier with the given list itself.
	 */
	public void setAggregations(ArrayList<IRSearchAggregation> aggs) {
		this.aggregations = aggs;
	}
	
	/**
	 * Tags placed around highlighted text; both stay null until setHighterlightTags is called and
	 * are then passed to the executer unchanged.
	 */
	private String highlighterPreTag;
	private String highlighterPostTag;
	
	
	/**
	 * Returns this so the call can be chained after construction.
	 */
	public IRSearchQuery setHighterlightTags(String preTag,String postTag){
		this.highlighterPreTag = preTag;
		this.highlighterPostTag = postTag;
		return this;
	}
	
	
}
