/*
 * Serves processed JSON schemas of one entity type, from its current definition or from its saved
 * snapshots. One endpoint resolves a single revision number to a schema. The other returns the
 * processed schema of every snapshot the entity type has created.
 */
package ir.galnemex.commons.cm.api.entity_type;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/entity_type/{entityTypeKey}/history")
public class EntityTypeHistoryService extends AbstractJsonService {

	@PathParam("entityTypeKey")
	private String entityTypeKey;

	@Path("revisions/{revision_number}/schema")
	@GET
	public String getHistorySchema(
			@PathParam("revision_number") @DefaultValue("-1") int revision) {

		EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);

		if (revision == -1) {
			return entityType.getProcessedJsonSchema();
		}

		EntityTypeSnapshot snapshot = EntityTypeSnapshotMgr.getInstance()
				.getByEntityTypeAndRevisionNumber(entityType, revision);

		// A revision number that has no snapshot for this entity type becomes a Not Found response
		// rather than a null body.
		if (snapshot == null) {
			throw ResponseException.createWithStatus_NotFound("Revision not found");
		}
		return snapshot.getProcessedJsonSchema();

	}

	@Path("/revisions/schema")
	@GET
	public List<String> getAllProcessedSchemas() {

		List<String> processedSchemaList = new ArrayList<>();
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);

		// The list follows the order of getCreatedSnapshots(). It contains only snapshot schemas,
		// not the current schema that revision -1 returns.
		List<EntityTypeSnapshot> snapshots = entityType.getCreatedSnapshots();
		for (EntityTypeSnapshot snapshot : snapshots) {
			processedSchemaList.add(snapshot.getProcessedJsonSchema());
		}

		return processedSchemaList;
	}
}
