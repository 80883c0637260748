/*
 * Provides two GET endpoints that switch the archive flag of the entity type named in the path.
 * Each one checks the edit permission first, loads the type through EntityTypeMgr, sets the flag
 * to true or false, saves the type with update, and then returns a full DTO built from the saved
 * type. The two methods differ only in the flag value they set.
 */
package ir.galnemex.commons.cm.api.entity_type;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.api.entity_type.dto.EntityTypeFullDTO;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity_type/{entityTypeKey}/")
public class EntityTypeArchiveService extends AbstractJsonService {

	/**
	 * The path key is injected per request, so both endpoints work on the type named in the URL.
	 */
	@PathParam("entityTypeKey")
	private String entityTypeKey;

	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;

	@GET
	@Path("archive")
	public EntityTypeFullDTO archive(@DefaultValue("false") @QueryParam("raw") boolean rawSchema)
			throws AccessDeniedException {
		// The permission check runs before the lookup and the change, so a denied caller never
		// loads or changes anything.
		cmAccessChecker.checkAccess("entity_type_edit");

		EntityType entityType = EntityTypeMgr.getInstance()
				.getByKey(entityTypeKey);
		entityType.setArchive(true);
		EntityTypeMgr.getInstance().update(entityType);
		// The raw query flag, false by default, is passed to the DTO constructor unchanged.
		return new EntityTypeFullDTO(entityType, rawSchema);
	}

	@GET
	@Path("de_archive")
	public EntityTypeFullDTO deArchive(@DefaultValue("false") @QueryParam("raw") boolean rawSchema)
			throws AccessDeniedException {
		cmAccessChecker.checkAccess("entity_type_edit");

		EntityType entityType = EntityTypeMgr.getInstance()
				.getByKey(entityTypeKey);
		entityType.setArchive(false);
		EntityTypeMgr.getInstance().update(entityType);
		return new EntityTypeFullDTO(entityType, rawSchema);
	}
}
