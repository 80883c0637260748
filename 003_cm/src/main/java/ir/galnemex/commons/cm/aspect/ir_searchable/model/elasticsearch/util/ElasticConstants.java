/*
 * Holds the key names, type names and fixed values used when building Elasticsearch index
 * settings, field mappings and searches: analysis and mapping keywords, field type names,
 * tokenizer, analyzer and token-filter names, stopword and stemmer settings, boost weights, an
 * aggregation name, and the search type and timeout. Every member is a public static final
 * constant, so the class keeps no state and needs no instance.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util;

import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;

public class ElasticConstants {

    public static final String ELASTIC_ANALYSIS = "analysis";
    public static final String ELASTIC_INDEX = "index";
    public static final String ELASTIC_TYPE = "type";
    public static final String ELASTIC_BOOST = "boost";
    public static final String ELASTIC_FILTER = "filter";

    public static final String ELASTIC_INTEGER = "integer";
    public static final String ELASTIC_STRING = "string";
    public static final String ELASTIC_BOOLEAN = "boolean";
    public static final String ELASTIC_DOUBLE = "double";
    public static final String ELASTIC_LONG = "long";

    public static final String ELASTIC_TOKENIZER = "tokenizer";
    public static final String ELASTIC_STANDARD_TOKENIZER = "standard";
    public static final String ELASTIC_TOKENIZER_WHITESPACE = "whitespace";
    public static final String ELASTIC_ANALYZER = "analyzer";
    public static final String ELASTIC_PERSIAN_ANALYZER = "vira_analyzer";
    public static final String ELASTIC_NOT_ANALYZED = "not_analyzed";

    public static final String ELASTIC_STANDARD_TOKEN_FILTER = "standard";

    public static final String ELASTIC_ENGLISH_STEMMER = "english_stemmer";
    public static final String ELASTIC_PERSIAN_NORMALIZATION = "persian_normalization";
    public static final String ELASTIC_PERSIAN_STOPWORD = "farsi_stopword";
    public static final String ELASTIC_ENGLISH_STOPWORD = "english_stopword";
    public static final String ELASTIC_PERSIAN_STEMMER = "perstem_stemmer";
    public static final String ELASTIC_FILTER_WORD_DELIMITER = "word_delimiter";
    public static final String ELASTIC_FILTER_LOWERCASE = "lowercase";

    /**
     * 0.2 is one fifth of the default boost of 1.0 below, so matches boosted with it weigh five
     * times less than fields that carry the default boost.
     */
    public static final double ELASTIC_FILES_BOOST_VALUE = 0.2;
    public static final double ELASTIC_DEFAULT_BOOST_VALUE = 1.0;

    public static final String ELASTIC_PROPERTIES = "properties";
    public static final String ELASTIC_STOPWORDS = "stopwords";
    public static final String ELASTIC_STOPWORD_LIST_PERSIAN = "_persian_";
    public static final String ELASTIC_STOPWORD_LIST_ENGLISH = "_english_";
    public static final String ELASTIC_STOPWORD_TYPE = "stop";

    public static final String ELASTIC_STEMMER_PERSIAN = "persian";
    public static final String ELASTIC_STEMMER_ENGLISH = "english";
    public static final String ELASTIC_STEMMER_NAME = "name";
    public static final String ELASTIC_STEMMER_TYPE = "stemmer";

    // ---------------------------------------------------------------------------//
    // ---------------------------------- aggregation
    // ------------------------------------ //
    // ---------------------------------------------------------------------------//
    public static final String COUNT_BY_TYPE = "count_by_type";
    /**
     * Option names for the word_delimiter token filter: keep the original token next to its split
     * parts, and also emit all parts joined into one token.
     */
    public static final String ELASTIC_WORD_DELIMITER_PRESERVE_ORIGINAL = "preserve_original";
    public static final String ELASTIC_WORD_DELIMITER_CATENATE_ALL = "catenate_all";
    /**
     * The "enabled" switch and the "_all" catch-all field name, used together in a mapping to turn
     * that combined field on or off.
     */
    public static final String ELASTIC_ALL_ENABLED = "enabled";
    public static final String ELASTIC_UNDERLINE_ALL = "_all";
    /**
     * DFS_QUERY_THEN_FETCH first gathers term and document frequencies from every shard, so
     * relevance scores rest on index-wide statistics instead of per-shard ones, at the cost of one
     * extra round trip.
     */
    public static final SearchType SEARCH_TYPE = SearchType.DFS_QUERY_THEN_FETCH;
    /**
     * The single-argument TimeValue constructor takes milliseconds, so this timeout is 300 ms, not
     * 300 seconds.
     */
    public static final TimeValue TIME_OUT = new TimeValue(300);
    /**
     * Index setting key that turns automatic mapping creation for unknown types on or off.
     */
    public static final String ELASTIC_DYNAMIC_MAPPING_CREATION = "index.mapper.dynamic";

}
