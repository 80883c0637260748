/*
 * Lists every aspect known to the injected AspectManager as AspectDTOs for GET requests. Each DTO
 * also records whether that aspect is in the manager's auto-added list.
 */
package ir.galnemex.commons.cm.api.entity_type;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.api.entity_type.dto.AspectDTO;
import ir.galnemex.commons.cm.aspect.Aspect;
import ir.galnemex.commons.cm.aspect.AspectManager;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity_type/aspects")
public class AspectServices extends AbstractJsonService {
	
	@Autowired
	private AspectManager aspectManager;

	@GET
	public List<AspectDTO> getList() throws AccessDeniedException {
		// The auto-added list is fetched once before the loop. Each membership test is then a
		// contains() on that list, which compares with equals().
		List<AspectDTO> result = new ArrayList<>();
		List<Aspect> autoAddedAspects = aspectManager.getAutoAddedAspects();
		for(Aspect aspect : aspectManager.getAspectList()) {
			boolean autoAdd = autoAddedAspects.contains(aspect);
			result.add(new AspectDTO(aspect,autoAdd));
		}
		return result;
	}
}
