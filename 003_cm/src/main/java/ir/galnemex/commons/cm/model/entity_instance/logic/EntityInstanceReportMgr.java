/*
 * Builds JSON reports about entity types: for each type with the "ir_searchable" aspect, how many
 * instances are not yet indexed; for every type, its instance count and storage size; plus a
 * search-query report and raw queries, both passed straight to the report DAO. The per-type
 * reports walk the list from EntityTypeMgr and append one object per type to an array node. The
 * DAO fields are filled by Spring's @Autowired, so they are only set when the class is used as a
 * Spring bean.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.dao.EntityInstanceDAO_IRSearchRelated;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceReportDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceReportMgr {

	@Autowired
	private EntityInstanceReportDAO entityReportDao;
	@Autowired
	EntityInstanceDAO_IRSearchRelated entityInstanceDAO_IRSearchRelated;

	/**
	 * Returns an array of {name, EntityKey, number} objects. Types without the "ir_searchable"
	 * aspect are left out entirely rather than reported with a zero count.
	 */
	public JsonNode getEntityNotIndexedReport() throws JsonProcessingException, IOException {
		ArrayNode an = JsonNodeFactory.instance.arrayNode();
		for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
			if (entityType.hasAspect("ir_searchable")) {
				int i = entityInstanceDAO_IRSearchRelated.getNotIndexedEntityInstancesCount(entityType);
				ObjectNode out = JsonNodeFactory.instance.objectNode();
				out.put("name", entityType.getName());
				out.put("EntityKey", entityType.getKey());
				out.put("number", i);
				an.add(out);
			}
		}
		return an;
	}

	/**
	 * Returns one {count, name, storageSize} object per entity type, with no filtering. The
	 * deletion flag is passed unchanged to the count of each type's registered manager.
	 */
	public JsonNode getEntityTypeCountReports(boolean hasAccessToDeletedEntities) {
		ArrayNode entityTypeReportArray = JacksonUtils.createEmptyArrayNode();

		for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
			ObjectNode out = JacksonUtils.createEmptyObjectNode();
			// The -1 never reaches the output: if the manager lookup fails, the catch below throws
			// instead.
			long totalCount = -1L;

			try {
				totalCount = EntityInstanceMgrProvider.getMgr(entityType.getKey()).count(hasAccessToDeletedEntities);
			} catch (EntityTypeNotFoundException e) {
				// A type that EntityTypeMgr just listed is expected to resolve to a manager, so a
				// miss aborts the whole report with an unchecked exception.
				throw new IllegalStateException();
			}

			out.put("count", totalCount);
			out.put("name", entityType.getName());
			out.put("storageSize", EntityInstanceDAO.getInstance().getStorageSize(entityType));

			entityTypeReportArray.add(out);
		}
		return entityTypeReportArray;
	}

	public JsonNode getSearchQueryReport() throws JsonProcessingException, IOException {
		return entityReportDao.getSearchQueryReport();
	}

	/**
	 * The query string and entity type go unchanged to the report DAO, and its string result is
	 * returned as is.
	 */
	public String executeRawQuery(EntityType entityType, String query) {
		return entityReportDao.executeRawQuery(entityType, query);
	}

}
