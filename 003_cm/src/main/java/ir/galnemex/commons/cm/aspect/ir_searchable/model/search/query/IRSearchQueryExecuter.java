/*
 * Builds and runs one Elasticsearch search request against the index named by
 * EntityInstanceIRSearcher, through the injected ElasticSearchDAO. It applies the document types,
 * the query and paging, then adds sorts, highlighting and aggregations in that order, and returns
 * the raw SearchResponse. The DAO is the only state, so it must be injected before execute is
 * called.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.dao.ElasticSearchDAO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.EntityInstanceIRSearcher;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;

public class IRSearchQueryExecuter {
	@Autowired
	private ElasticSearchDAO ElasticSearchDAO_instance;

	public static final String HIGHLIGHT_PRE_TAG = "<b>";
	public static final String HIGHLIGHT_POST_TAG = "</b>";

	/**
	 * orderEntries and highlightFields are iterated without a null check, so they must be
	 * non-null, though they may be empty. types and aggs may be null. from and size are the hit
	 * offset and page size, so from 20 with size 10 returns the third page of ten hits.
	 */
	public SearchResponse execute(QueryBuilder query, List<OrderEntry> orderEntries,
			List<HighlightInfo> highlightFields, List<IRSearchAggregation> aggs, int from, int size,
			ArrayList<String> types, int noMatchSize, String highlighterPreTag, String highlighterPostTag)
					throws InvalidSearchQueryException {

		SearchRequestBuilder searchRequest = ElasticSearchDAO_instance
				.createSearchRequestBuilder(EntityInstanceIRSearcher.getIndexName());
		// With explicit types the search is limited to them. Without types it covers every type
		// and adds a terms aggregation "count_by_type" on _type, so the response carries a hit
		// count per type.
		if (types != null && !types.isEmpty())
			searchRequest.setTypes(types.toArray(new String[types.size()]));
		else
			searchRequest.addAggregation(AggregationBuilders.terms("count_by_type").field("_type"));

		searchRequest.setQuery(query);
		searchRequest.setFrom(from).setSize(size);
		// Sorts are added in list order, so the first entry is the primary key. Any direction
		// other than ascending or descending throws before the request is sent.
		for (OrderEntry sortEntry : orderEntries) {

			if (sortEntry.getOrderDirection().equals(OrderDirection.ASCENDING)) {
				searchRequest.addSort(sortEntry.getOrderKey(), SortOrder.ASC);
			} else if (sortEntry.getOrderDirection().equals(OrderDirection.DESCENDING)) {
				searchRequest.addSort(sortEntry.getOrderKey(), SortOrder.DESC);
			} else {
				throw new InvalidSearchQueryException("sort order is not valid: " + sortEntry);
			}
		}
		for (HighlightInfo highlightField : highlightFields) {
			searchRequest.addHighlightedField(highlightField.getFieldName(), highlightField.getFragmentSize(),
					highlightField.getFragmentNumber());
		}

		// if the pre or post tag is blank, use the default one
		if (!highlightFields.isEmpty()) {
			String innerPostTag = highlighterPostTag;
			if (StringUtils.isBlank(highlighterPostTag))
				innerPostTag = HIGHLIGHT_POST_TAG;

			String innerPreTag = highlighterPreTag;
			if (StringUtils.isBlank(highlighterPreTag))
				innerPreTag = HIGHLIGHT_PRE_TAG;

			searchRequest.setHighlighterPostTags(innerPostTag).setHighlighterPreTags(innerPreTag);
			// A zero or negative value leaves the Elasticsearch default. Like the tags, it is
			// applied only when at least one field is highlighted.
			if (noMatchSize > 0) // only set when a positive size is given
				searchRequest.setHighlighterNoMatchSize(noMatchSize);
		}

		if (aggs != null && !aggs.isEmpty()) {
			for (IRSearchAggregation aggregation : aggs) {
				// Caller aggregations are added after the optional count_by_type aggregation.
				searchRequest.addAggregation(aggregation.build());
			}
		}

		return ElasticSearchDAO_instance.executeSearchRequest(EntityInstanceIRSearcher.getIndexName(), searchRequest);

	}
}
