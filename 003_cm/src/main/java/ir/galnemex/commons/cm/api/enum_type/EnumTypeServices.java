/*
 * Gives a search endpoint over the members of one enum type. JAX-RS injects the enum type's key
 * from the path into a field. The search call passes that key and the query text to EnumTypeMgr
 * and returns the matching members unchanged. The key pattern allows no slash, so a key with
 * slashes cannot reach this resource.
 */
package ir.galnemex.commons.cm.api.enum_type;

import com.fasterxml.jackson.core.JsonProcessingException;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service for EnumType
 */
@Path("/enum_type/{enum_key:[^/]+}/")
public class EnumTypeServices extends AbstractJsonService {

	protected static final String PATH_PARAM_ENUM_KEY = "enum_key";

	@Autowired
	private EnumTypeMgr mgr;

	/**
	 * The path parameter is injected into a field, so every method under this path sees the same
	 * key without declaring it.
	 */
	@PathParam(PATH_PARAM_ENUM_KEY)
	protected String enum_key;

	/**
	 * Searches the members of the enum type given in the path for the query.
	 * 
	 * @return list of {@link EnumMember}
	 */
	@GET
	@Path("/search")
	public List<EnumMember> search(@QueryParam(value = "query") String query)
			throws AccessDeniedException, JsonProcessingException, IOException {

		// When the request has no query parameter, JAX-RS supplies null, and it is passed to the
		// manager as is.
		List<EnumMember> list = mgr.search(enum_key, query);

		return list;
	}

}
