/*
 * Exposes tag CRUD over REST under /tag/items, with an optional trailing slash, and delegates each
 * call to TagMgr after checking a per-operation permission. Item routes bind one path segment to
 * the uid field. Each of them validates that field before the permission check, so a blank uid
 * gets a bad-request response before access is checked.
 */
package ir.galnemex.commons.cm.aspect.taggable.api;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.aspect.taggable.model.logic.TagMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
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

@Path("/tag/items{slash: /?}")
public class TagResource extends AbstractJsonService {
	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;	
	
	@Autowired
	private TagMgr tagMgr;
	
	/**
	 * Only routes whose path declares {uid} supply this value. checkUid guards the handlers that
	 * use it.
	 */
	@PathParam("uid")
	protected String uid;
	
	private void checkUid() {
		if (StringUtils.isBlank(uid)) {
			throw ResponseException.createWithStatus_BadRequest("uid is null");
		}
	}		
	
	@GET
	public TabularCollectionDTO<TagData> getList(
			@DefaultValue("0") @QueryParam("startItemIndex") int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") int pageSize) throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tag");
		// With the defaults this returns the first page of 10 tags. The manager's total count goes
		// with the page, so clients can request the following pages.
		ListAndTotalCount<TagData> list = tagMgr.getList(startItemIndex, pageSize);
		return new SimpleTabularCollectionDTO<TagData>(list.getItems(), list.getTotalCount(), null);
	}
	
	
	@GET
	@Path("{uid: [^/]+}")
	public TagData getInfo() throws AccessDeniedException {
		checkUid();
		cmAccessChecker.checkAccess("read_tag");
		return tagMgr.getByUid(uid);
	}	
	
	@POST
	public TagData add(TagData tagData) throws AccessDeniedException {
		cmAccessChecker.checkAccess("add_tag");
		// Uses the same addIfNotExists call as saving a tagged entity, so tags created here and
		// tags created on save go through one path.
		return tagMgr.addIfNotExists(tagData);
	}
	
	@POST
	@Path("{uid: [^/]+}")
	public TagData edit(TagData tagData)
			throws AccessDeniedException {
		checkUid();
		cmAccessChecker.checkAccess("edit_tag");
		// The uid to update comes from the path, not from the posted body.
		return tagMgr.update(uid, tagData);
	}	
	
	@DELETE
	@Path("{uid: [^/]+}")
	public void delete() 
			throws AccessDeniedException {
		checkUid();
		cmAccessChecker.checkAccess("delete_tag");
		tagMgr.delete(uid);
	}	
}
