/*
 * Builds the settings JSON for the search index. It turns dynamic mapping off and defines a custom
 * analyzer, vira_analyzer, which uses a whitespace tokenizer followed by a chain of token filters.
 * The application property elasticSearch.perstem.enabled decides whether a Persian stemmer is
 * defined and placed in that chain. EntityTypeSearchMappingBuilder assigns the same analyzer name
 * to the _all field, so the two must stay in step.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ElasticSearchIndexUtils {

	private static final Logger logger = Logger.getLogger(ElasticSearchIndexUtils.class);

	public static boolean isPerstemEnabled() {
		// Reads elasticSearch.perstem.enabled as a boolean, with true passed as the default
		// argument.
		return ApplicationContextProvider.getPropertyAsBoolean("elasticSearch.perstem.enabled", true);
	}

	public static XContentBuilder buildSearchIndexSetting() {
		boolean perstemEnabled = isPerstemEnabled();
		return createMapping(perstemEnabled);
	}

	private static XContentBuilder createMapping(boolean perstemEnabled) {

		XContentBuilder setting = null;
		try {
			if (perstemEnabled) {
				// Token filters run in array order: standard, word_delimiter (keeps the original
				// token and also joins all parts), lowercase, persian_normalization, the Persian
				// stop list, the Persian stemmer, then the English stop list and stemmer. Each
				// custom name in the chain is defined under "filter"; standard, lowercase and
				// persian_normalization are built-in filters.
				setting = XContentFactory.jsonBuilder().startObject() // First '{'
						.field("index.mapper.dynamic", false).field("analysis")
						.startObject().field("analyzer")
						.startObject().field("vira_analyzer").startObject().field("tokenizer", "whitespace")
						.array("filter", "standard", "word_delimiter", "lowercase", "persian_normalization",
								"farsi_stopword", "perstem_stemmer", "english_stopword", "english_stemmer")
						.endObject().endObject().field("filter").startObject().field("perstem_stemmer").startObject()
						.field("type", "stemmer").field("name", "persian").endObject().field("farsi_stopword")
						.startObject().field("type", "stop").field("stopwords", "_persian_").endObject()
						.field("english_stemmer").startObject().field("type", "stemmer").field("name", "english")
						.endObject().field("english_stopword").startObject().field("type", "stop")
						.field("stopwords", "_english_").endObject().field("word_delimiter").startObject()
						.field("type", "word_delimiter").field("preserve_original", true)
						.field("catenate_all", true).endObject().endObject().endObject().endObject();
			} else {
				// The same JSON without perstem_stemmer, both in the chain and in the filter
				// definitions. Any change to a shared filter has to be made in both branches.
				setting = XContentFactory.jsonBuilder().startObject().field("index.mapper.dynamic", false)
						.field("analysis").startObject().field("analyzer").startObject().field("vira_analyzer")
						.startObject().field("tokenizer", "whitespace")
						.array("filter", "standard", "word_delimiter", "lowercase", "persian_normalization",
								"farsi_stopword", "english_stopword", "english_stemmer")
						.endObject().endObject().field("filter").startObject().field("farsi_stopword").startObject()
						.field("type", "stop").field("stopwords", "_persian_")
						.endObject().field("english_stemmer").startObject().field("type", "stemmer")
						.field("name", "english")
						.endObject().field("english_stopword").startObject().field("type", "stop")
						.field("stopwords", "_english_").endObject()
						.field("word_delimiter").startObject().field("type", "word_delimiter")
						.field("preserve_original", true).field("catenate_all", true).endObject()
						.endObject().endObject().endObject();
			}

		} catch (IOException e) {
			// On IOException only an error is logged, and the method returns null instead of
			// settings.
			logger.error("A bad exception in creating index of elastic search....");
		}
		return setting;
	}

}
