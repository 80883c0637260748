/*
 * Lazily lists tags from the tag collection, optionally filtered by a case-insensitive substring
 * of their text. Each call to getItems or getTotalSize builds a fresh query through TagDAO, so
 * results reflect the collection at call time.
 */
package ir.galnemex.commons.cm.aspect.taggable.model.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TagPagedList implements PagedList<TagData> {
	private static final long serialVersionUID = 1L;

	private TagDAO tagDAO;

	private String queryString = null;

	TagPagedList(TagDAO tagDAO, String queryString) {
		this.tagDAO = tagDAO;
		this.queryString = queryString;
	}

	private DBCursor getDbCursor() {
		DBCollection orCreateCollection = tagDAO.getOrCreateCollection();
		BasicDBObject query = new BasicDBObject();

		// A null or blank query string leaves the filter empty, which lists every tag.
		if (StringUtils.isNotBlank(queryString)) {
			query.put("text", new BasicDBObject("$regex", "(.*)" + Pattern.quote(queryString) + "(.*)").append("$options", "i"));
		}
		return orCreateCollection.find(query);
	}

	@Override
	public List<TagData> getItems(long startItemIndex, int pageSize) {
		// Sorting by _id keeps page boundaries stable between calls.
		DBObject order = new BasicDBObject("_id", 1);
		DBCursor cursor = getDbCursor().sort(order);

		// A pageSize of -1 returns all items from the start; otherwise startItemIndex 20 with
		// pageSize 10 yields the 21st to 30th tag.
		if (pageSize != -1) {
			cursor.skip((int) startItemIndex).limit(pageSize);
		}

		List<TagData> output = new ArrayList<>();
		while (cursor.hasNext()) {
			BasicDBObject res = (BasicDBObject) cursor.next();
			output.add(tagDAO.convert(res));
		}
		return output;
	}

	@Override
	public long getTotalSize() {
		// Counts all matches regardless of any paging applied in getItems.
		return getDbCursor().count();
	}

	@Override
	public PagedList<TagData> clone() {
		return null;
	}

}
