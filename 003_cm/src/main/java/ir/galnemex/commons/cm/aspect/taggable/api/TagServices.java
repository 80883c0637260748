/*
 * Offers tag search at /tag/search, guarded by the read_tag permission. The manager's matches and
 * their total count are returned in the same tabular response shape as the tag list endpoint.
 */
package ir.galnemex.commons.cm.aspect.taggable.api;

import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.aspect.taggable.model.logic.TagMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/tag")
public class TagServices extends AbstractJsonService {
	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;	
	
	@Autowired
	private TagMgr tagMgr;	
	
	@GET
	@Path("/search")
	public TabularCollectionDTO<TagData> search(@QueryParam("query") String query) throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tag");
		// The query string goes to the manager unchanged. A request without the parameter passes
		// null, since JAX-RS leaves a missing query parameter null.
		ListAndTotalCount<TagData> list = tagMgr.search(query);
		return new SimpleTabularCollectionDTO<TagData>(list.getItems(), list.getTotalCount(), null);
	}
}
