/*
 * Exposes create, read, update, delete and a bulk sync operation for sync topics under
 * "sync_topic". Every endpoint first checks a named permission through cmAccessChecker and then
 * delegates to SyncTopicMgr. The injected syncId field is shared by the single-item endpoints
 * getInfo, edit and delete. add and edit also run validateSyncTopicDTO before anything reaches the
 * manager.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.api.dto.SyncTopic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.SyncTopicMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("sync_topic")
public class SyncTopicResource extends AbstractJsonService {

	public static final String PATH_PARAM_SYNC_ID = "syncId";
	/**
	 * Expands to "{syncId: [^/]+}", so an id matches exactly one path segment.
	 */
	public static final String PATH_PARAM_PART_SYNC_ID = "{" + PATH_PARAM_SYNC_ID + ": [^/]+}";

	/*
	 * Dependencies
	 */
	@Autowired
	protected SyncTopicMgr syncTopicMgr;

	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;

	/*
	 * Fields
	 */
	@PathParam("syncId")
	protected String syncId;

	/*
	 * Methods
	 */

	@GET
	@Path("/items{slash: /?}")
	public TabularCollectionDTO<SyncTopic> getList(@DefaultValue("1") @QueryParam("pageNum") int pageNum, @DefaultValue("10") @QueryParam("pageSize") int pageSize) throws AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_read");
		// The anonymous DTO calls the manager only when its getters are invoked. Each getter call
		// queries again, so the items and the total are read in separate calls.
		return new TabularCollectionDTO<SyncTopic>() {
			@Override
			public Collection<AbstractFieldInfoDTO<?>> getFields() {
				// No field metadata is supplied for sync topics.
				return null;
			}

			@Override
			public Collection<SyncTopic> getItems() {
				List<SyncTopic> list = syncTopicMgr.getList(pageNum, pageSize);
				return list;
			}

			// Counts by loading the full list with (0, 0) and taking its size.
			@Override
			public long getTotalCount() {
				// zero arguments give every sync topic
				return (long) syncTopicMgr.getList(0, 0).size();
			}
		};
	}

	@GET
	@Path(PATH_PARAM_PART_SYNC_ID)
	public SyncTopic getInfo() throws AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_read");
		return syncTopicMgr.get(syncId);
	}

	@POST
	public void add(SyncTopic syncTopic) throws AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_add");
		validateSyncTopicDTO(syncTopic);
		syncTopicMgr.add(syncTopic);
	}

	@POST
	@Path(PATH_PARAM_PART_SYNC_ID)
	public void edit(SyncTopic syncTopicEdited) throws AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_edit");
		validateSyncTopicDTO(syncTopicEdited);
		syncTopicMgr.edit(syncTopicEdited, syncId);
	}

	@DELETE
	@Path(PATH_PARAM_PART_SYNC_ID)
	public void delete() throws AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_delete");
		syncTopicMgr.delete(syncId);
	}

	/**
	 * The bulk sync reuses the "sync_topic_edit" permission rather than a permission of its own.
	 */
	@POST
	@Path("/sync")
	public void syncAllTopic() throws Exception, AccessDeniedException {
		cmAccessChecker.checkAccess("sync_topic_edit");
		syncTopicMgr.syncAllTopic();
	}

	/**
	 * A body passes only with a non-blank name and topicMembers that is non-null, an array and has
	 * at least one element. For example, {"name":"x","topicMembers":[]} fails with "empty" and a
	 * missing name fails first. Each failure is a 400 response.
	 */
	private void validateSyncTopicDTO(SyncTopic syncTopic) {
		if (StringUtils.isBlank(syncTopic.getName())) {
			throw new BadRequestException("Sync topic name is null...");
		}
		if (syncTopic.getTopicMembers() == null) {
			throw new BadRequestException("Sync topic members is null...");
		} else if (!(syncTopic.getTopicMembers().isArray())) {
			throw new BadRequestException("Sync topic members is not array...");
		} else if (syncTopic.getTopicMembers().size() <= 0) {
			throw new BadRequestException("Sync topic members is empty...");
		}
	}
}
