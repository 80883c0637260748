/*
 * Applies business rules on top of TagDAO: tag text must not be blank, a tag is not created when
 * one with the same exact text exists, and new tags get fresh uids from UidGenerator. Paging and
 * search wrap a TagPagedList into a list plus its total count. Deletion also removes the tag from
 * tagged entities through the DAO.
 */
package ir.galnemex.commons.cm.aspect.taggable.model.logic;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.aspect.taggable.model.dao.TagDAO;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.SimpleListAndTotalCount;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TagMgr {
	@Autowired
	private TagDAO tagDAO;

	@Autowired
	private UidGenerator uidGenerator;

	public ListAndTotalCount<TagData> getList(int startItemIndex, int pageSize) {
		PagedList<TagData> pagedList = tagDAO.getList();
		List<TagData> items = pagedList.getItems(startItemIndex, pageSize);
		long totalCount = pagedList.getTotalSize();
		return new SimpleListAndTotalCount<TagData>(items, totalCount);
	}

	public ListAndTotalCount<TagData> search(String query) {
		PagedList<TagData> pagedList = tagDAO.search(query);
		// Search returns at most the first 10 matches, while the total counts every match.
		List<TagData> items = pagedList.getItems(0L, 10);
		long totalCount = pagedList.getTotalSize();
		return new SimpleListAndTotalCount<TagData>(items, totalCount);
	}

	public TagData getByUid(String uid) {
		return tagDAO.getByUid(uid);
	}

	public TagData addIfNotExists(TagData tagData) {
		// A caller-supplied uid must already exist in the database; a blank uid means a new tag is
		// requested.
		if (StringUtils.isNotBlank(tagData.getUid()) && getByUid(tagData.getUid()) == null) {
			throw new IllegalStateException("A tag was mentioned which is not exists in db : " + tagData);
		}
		validate(tagData);
		// An existing tag with exactly the same text is returned instead of creating a duplicate;
		// otherwise any incoming uid is replaced by a newly generated one.
		TagData duplicatedTagData = tagDAO.exactSearchByText(tagData.getText());
		if (duplicatedTagData != null) {
			return duplicatedTagData;
		}

		tagData.setUid(uidGenerator.generateUid());
		return tagDAO.save(tagData);
	}

	public TagData update(String uid, TagData tagData) {
		tagData.setUid(uid);
		validate(tagData);
		// If any tag already has this exact text, that tag is returned and nothing is written,
		// even when it is the tag being edited. The blank-uid check runs only after this lookup.
		TagData duplicatedTagData = tagDAO.exactSearchByText(tagData.getText());
		if (duplicatedTagData != null) {
			return duplicatedTagData;
		}

		if (StringUtils.isBlank(uid)) {
			throw ResponseException.createWithStatus_BadRequest("Tag uid must not be empty in edit");
		}

		return tagDAO.update(tagData);
	}

	public void validate(TagData tagData) {
		if (StringUtils.isBlank(tagData.getText())) {
			throw ResponseException.createWithStatus_BadRequest("The tag text must not be empty");
		}
	}

	/**
	 * Looks for a tag with the specified text exactly (case sensitive).
	 * 
	 * @return {@code null} if not found.
	 */
	public TagData getByTextExactly(String tagText) {
		// Blank text is rejected with a bad-request error before querying, since getByText does a
		// case-sensitive exact match.
		if (StringUtils.isBlank(tagText)) {
			throw ResponseException.createWithStatus_BadRequest("The tag text must not be empty");
		}
		return tagDAO.getByText(tagText);
	}

	public TagData addIfNotExistsExactly(String tagText) {
		TagData tag = getByTextExactly(tagText);
		if (tag != null) {
			return tag;
		}
		// Reached only when no tag has exactly this text.
		tag = new TagData(uidGenerator.generateUid());
		tag.setText(tagText);
		return tagDAO.save(tag);
	}

	public void delete(String uid) {
		if (StringUtils.isBlank(uid)) {
			throw ResponseException.createWithStatus_BadRequest("Tag uid must not be empty in edit");
		}
		tagDAO.delete(uid);
	}
}
