/*
 * JAX-RS resource for the tags of one container. The container segment and the optional tag uid
 * segment of the path are injected into fields. Each handler first checks that the uids it needs
 * are not blank, answering Bad Request otherwise, then calls PrivateTagMgr to list a page, fetch,
 * add, edit or delete. Access denial from the manager propagates to the caller.
 */
package ir.galnemex.commons.cm.aspect.private_tag.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.private_tag.model.SinglePrivateTagContainer;
import ir.galnemex.commons.cm.aspect.private_tag.model.logic.PrivateTagMgr;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The [^/]+ pattern needs at least one character, so the later blank checks can only reject
 * whitespace-only values such as a single space.
 */
@Path("/private_tag/{container_uid:[^/]+}/tagList/items/")
public class PrivateTagResource extends AbstractJsonService {

	protected static final String PATH_PARAM_PRIVATE_TAG_UID = "privateTag_uid";

		public static final String PATH_PARAM_PART_PRIVATE_TAG_UID = "{" + PATH_PARAM_PRIVATE_TAG_UID + ": [^/]+}";
	
	protected static final String PATH_PARAM_CONTAINER_UID = "container_uid";

	
	@Autowired
	private PrivateTagMgr privateTagMgr;
	/*
	 * *********************************************************************************************************
	 * Path params
	 * *********************************************************************************************************
	 */
	@PathParam(PATH_PARAM_CONTAINER_UID)
	protected String container_uid;
	
	/**
	 * Stays null for handlers whose path lacks the tag segment, such as getList and add.
	 */
	@PathParam(PATH_PARAM_PRIVATE_TAG_UID)
	protected String privateTag_uid;

	private void checkContainerUid() {
		if(StringUtils.isBlank(container_uid)){
			throw ResponseException.createWithStatus_BadRequest("container_uid is null");
		}
	}

	/**
	 * Called only by handlers whose path includes the tag uid segment.
	 */
	private void checkPrivateTagUid() {
		if(StringUtils.isBlank(privateTag_uid)){
			throw ResponseException.createWithStatus_BadRequest("privateTag_uid is null");

		}
	}
	
	/*
	 * *********************************************************************************************************
	 * Get Tag List
	 * *********************************************************************************************************
	 */
	@GET
	public TabularCollectionDTO<TagData> getList(
			@DefaultValue("0") @QueryParam("startItemIndex") int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") int pageSize) throws Exception {
		// startItemIndex and pageSize reach the manager unchanged, with defaults 0 and 10 when
		// omitted.
		checkContainerUid();
		// Example: with no query parameters the manager gets startItemIndex 0 and pageSize 10.
		ListAndTotalCount<TagData> list = privateTagMgr.getList(container_uid, startItemIndex, pageSize);
		// Wraps the page items together with the manager's total count.
		return new SimpleTabularCollectionDTO<>(list.getItems(), list.getTotalCount(), null);
	}

	/*
	 * *********************************************************************************************************
	 * Get Tag Info
	 * *********************************************************************************************************
	 */
	@GET
	@Path(PATH_PARAM_PART_PRIVATE_TAG_UID)
	public TagData getInfo() throws JsonProcessingException, AccessDeniedException {
			checkContainerUid();
		checkPrivateTagUid();
		SinglePrivateTagContainer singlePrivateTagContainer = privateTagMgr.getTagByUid(container_uid, privateTag_uid);
		// Only the TagData is returned; the container part of the result is dropped.
		return singlePrivateTagContainer.getTagData();
	}

	/*
	 * *********************************************************************************************************
	 * Add
	 * *********************************************************************************************************
	 */
	@POST
	public void add(TagData tagData) throws JsonProcessingException, AccessDeniedException {
		checkContainerUid();
		// Same manager call the aspect uses for uid-less tags. The returned container is
		// discarded, so the client gets no uid back.
		privateTagMgr.addIfNotExists(container_uid, tagData);
	}

	/*
	 * *********************************************************************************************************
	 * Edit
	 * *********************************************************************************************************
	 */
	@POST
	@Path(PATH_PARAM_PART_PRIVATE_TAG_UID)
	public void edit(TagData tagData) throws JsonProcessingException, AccessDeniedException {
		checkContainerUid();
		checkPrivateTagUid();
		// Add and edit are both POST; only the tag uid segment in the path selects this handler.
		privateTagMgr.update(container_uid, privateTag_uid, tagData);
	}
	
	/*
	 * *********************************************************************************************************
	 * Delete
	 * *********************************************************************************************************
	 */
	@DELETE
	@Path(PATH_PARAM_PART_PRIVATE_TAG_UID)
	public void delete() throws AccessDeniedException {
		checkContainerUid();
		checkPrivateTagUid();
		privateTagMgr.delete(container_uid, privateTag_uid);
	}
	
}
