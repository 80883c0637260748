/*
 * Keeps a list of private tag references on an entity instance and resolves them through
 * PrivateTagMgr on add, edit and display. On add, each incoming tag becomes a stored reference:
 * tags without a uid are created from their text via addIfNotExists, tags with a uid are looked
 * up, and the text is cleared in both cases so only the container and tag ids remain. On edit, the
 * new entity's tags are resolved the same way, and the old entity's tags in containers the caller
 * cannot access are appended back so the edit keeps them. Enrichment and printing look the tag up
 * again by uid to recover its text.
 */
package ir.galnemex.commons.cm.aspect.private_tag;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.private_tag.model.SinglePrivateTagContainer;
import ir.galnemex.commons.cm.aspect.private_tag.model.logic.PrivateTagMgr;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_PrivateTag extends AbstractAspect {
	private static final transient Logger logger = Logger.getLogger(Aspect_PrivateTag.class);

	public static final String NAME = "private_tag";
	public static final String PROPERTY_NAME = "@private_tag";

	@Autowired
	private PrivateTagMgr privateTagMgr;

	/**
	 * Used in this class only for the per-container access test that decides which old tags
	 * survive an edit.
	 */
	@Autowired
	private CmPrivateTagContextInterface cmPrivateTagContext;

	@Override
	protected boolean isSearchable() {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Reads the property as a list of containers. A missing value yields an empty mutable list,
	 * never null, so callers can iterate over it or call addAll on it. Malformed stored JSON is
	 * logged and rethrown unchecked.
	 */
	public List<SinglePrivateTagContainer> getTagsOf(EntityInstance entityInstance) {
		List<SinglePrivateTagContainer> singlePrivateTagContainerList = null;
		try {
			singlePrivateTagContainerList = entityInstance.getList(getPropertyName(),
					SinglePrivateTagContainer.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid private_tag aspect data. EntityInstance: "
					+ entityInstance);
			throw new RuntimeException(e);
		}
		if (singlePrivateTagContainerList == null)
			singlePrivateTagContainerList = new ArrayList<>();
		return singlePrivateTagContainerList;
	}

	public void setTagsOf(EntityInstance entityInstance, List<SinglePrivateTagContainer> tagList) {
		entityInstance.set(getPropertyName(), tagList);
	}

	/**
	 * Both branches return the manager's container with its text set to null, so the saved data
	 * holds ids only and the text is fetched again at read time.
	 */
	private SinglePrivateTagContainer onSave(SinglePrivateTagContainer singlePrivateTagContainer)
			throws JsonProcessingException, AccessDeniedException {
		if (StringUtils.isBlank(singlePrivateTagContainer.getTagData().getUid())) {
			// Only the text is copied into a new TagData; no other field of the incoming tag data
			// reaches the manager.
			TagData tagData = new TagData();
			tagData.setText(singlePrivateTagContainer.getTagData().getText());
			SinglePrivateTagContainer addedTagData = privateTagMgr
					.addIfNotExists(singlePrivateTagContainer.getContainerUid(), tagData);
			addedTagData.getTagData().setText(null);
			return addedTagData;
		} else {
			// An existing uid is checked against the manager; an AccessDeniedException here
			// propagates and fails the whole save.
			SinglePrivateTagContainer tagByUid = privateTagMgr.getTagByUid(singlePrivateTagContainer.getContainerUid(),
					singlePrivateTagContainer.getTagData().getUid());
			tagByUid.getTagData().setText(null);
			return tagByUid;

		}
	}

	/**
	 * Resolves tags in their stored order. One failing tag aborts the loop, so no partially
	 * resolved list is returned.
	 */
	private List<SinglePrivateTagContainer> onSave(EntityInstance entityInstance)
			throws JsonProcessingException, AccessDeniedException {
		List<SinglePrivateTagContainer> result = new ArrayList<>();
		for (SinglePrivateTagContainer singlePrivateTagContainer : getTagsOf(entityInstance)) {
			result.add(onSave(singlePrivateTagContainer));
		}
		return result;
	}

	/**
	 * The property holds a list, matching the list form read and written by getTagsOf and
	 * setTagsOf.
	 */
	@Override
	protected boolean isMultiple() {
		return true;
	}

	/**
	 * The resolved list replaces the property before the add continues; checked failures are
	 * wrapped as RuntimeException.
	 */
	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		try {
			setTagsOf(entityInstance, onSave(entityInstance));
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (AccessDeniedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		try {
			// Old tags must be read from the old instance, because the new instance's property is
			// overwritten on the next line.
			List<SinglePrivateTagContainer> resultList = merge(oldEntityInstance, newEntityInstance);
			setTagsOf(newEntityInstance, resultList);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (AccessDeniedException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Example: the old instance has tags in containers A and B, and the caller may access only A;
	 * the new instance has a tag in A. The result is the resolved A tag from the new instance
	 * followed by the B tag kept unchanged from the old instance.
	 */
	private List<SinglePrivateTagContainer> merge(EntityInstance oldEntityInstance, EntityInstance newEntityInstance)
			throws JsonProcessingException, AccessDeniedException {

		List<SinglePrivateTagContainer> notAccessiablePrivateTagOfOldEntityInstance = getNotAccessiablePrivateTag(
				oldEntityInstance);
		List<SinglePrivateTagContainer> privateTagsOfNewEntityInstance = onSave(newEntityInstance);
		privateTagsOfNewEntityInstance.addAll(notAccessiablePrivateTagOfOldEntityInstance);
		return privateTagsOfNewEntityInstance;
	}

	/**
	 * A tag counts as not accessible only when checkAccessToContainer throws
	 * AccessDeniedException; any other exception propagates. The check runs once per tag, so a
	 * container with several tags is checked several times.
	 */
	private List<SinglePrivateTagContainer> getNotAccessiablePrivateTag(EntityInstance entityInstance) {
		List<SinglePrivateTagContainer> result = new ArrayList<>();
		List<SinglePrivateTagContainer> privateTagsOfEntityInstance = getTagsOf(entityInstance);
		for (SinglePrivateTagContainer singlePrivateTagContainer : privateTagsOfEntityInstance) {
			try {
				cmPrivateTagContext.checkAccessToContainer(singlePrivateTagContainer.getContainerUid());
			} catch (AccessDeniedException e) {
				result.add(singlePrivateTagContainer);
			}
		}
		return result;
	}

	/**
	 * Takes one stored element, reads its ids and fetches the full tag so the text is present
	 * again. Access denial returns null instead of failing; malformed stored data raises
	 * IllegalStateException.
	 */
	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities,
			int depth) {
		JsonNode data = singlePropertyInstance.getData();
		try {

			SinglePrivateTagContainer singlePrivateTagContainer = JacksonUtils.deserilizeObject(data,
					SinglePrivateTagContainer.class);
			String privateTag_uid = singlePrivateTagContainer.getTagData().getUid();
			String container_uid = singlePrivateTagContainer.getContainerUid();
			SinglePrivateTagContainer tag = privateTagMgr.getTagByUid(container_uid, privateTag_uid);

			return JacksonUtils.serializeObjectAsJsonNode(tag);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("a bad stored tag was found" + singlePropertyInstance, e);
		} catch (AccessDeniedException e) {
			return null;
		}

	}

	/**
	 * Null data gives null. A parse or access failure prints the stack trace and falls through to
	 * an empty string.
	 */
	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		JsonNode data = singlePropertyInstance.getData();

		if (JacksonUtils.isNull(data))
			return null;
		else {
			try {
				SinglePrivateTagContainer singlePrivateTagContainer = JacksonUtils.deserilizeObject(data,
						SinglePrivateTagContainer.class);
				SinglePrivateTagContainer tag = privateTagMgr.getTagByUid(singlePrivateTagContainer.getContainerUid(),
						singlePrivateTagContainer.getTagData().getUid());
				return tag.getTagData().getText();
			} catch (JsonProcessingException | AccessDeniedException e) {
				e.printStackTrace();
			}

			return "";
		}
	}

	@Override
	public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance,
			EntityInstance newEntityInstance) {
		return super.createDefaultPropertyDiff(oldEntityInstance, newEntityInstance);
	}

}
