/*
 * Search endpoint for a container's tag list, one path level above the per-item resource,
 * delegating to PrivateTagMgr.search.
 */
package ir.galnemex.commons.cm.aspect.private_tag.api;

import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.private_tag.model.logic.PrivateTagMgr;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The path ends at tagList/, while the item resource sits under tagList/items/, so /search cannot
 * be taken for a tag uid.
 */
@Path("/private_tag/{container_uid:[^/]+}/tagList/")
public class PrivateTagServices extends AbstractJsonService {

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
	
	

	
	/*
	 * *********************************************************************************************************
	 * search
	 * *********************************************************************************************************
	 */
	@GET
	@Path("/search")
	public TabularCollectionDTO<TagData> search(@QueryParam("query") String query) throws AccessDeniedException {
		// The query is passed as received, null when the parameter is absent, and comes before the
		// container uid in the argument order.
		ListAndTotalCount<TagData> list = privateTagMgr.search(query, container_uid);
		return new SimpleTabularCollectionDTO<>(list.getItems(), list.getTotalCount(), null);
	}

	
	
}
