/*
 * Service layer over RelationDAO that also mirrors each relation into the graph store as an Edge.
 * add and edit validate the four endpoint fields, write to Mongo, and then add or update the edge,
 * while delete removes the document first and the edge second. It also restores soft-deleted
 * relations after an entity is undeleted, selects the relations shown by a given field, and
 * reconciles a stored relation with settings taken from a property's type parameters. The DAO is
 * looked up from the application context in the constructor, while the other collaborators are
 * autowired.
 */
package ir.galnemex.commons.cm.aspect.relation.model.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mongodb.Cursor;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.aspect.relation.model.dao.RelationDAO;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.logic.GraphDbException;
import ir.galnemex.commons.cm.graph.model.logic.GraphMgrInterface;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RelationMgr {

	@Autowired
	private GraphMgrInterface graphMgr;

	@Autowired
	private EntityInstanceDAO entityInstanceDAO;

	@Autowired
	private EntityTypeMgr entityTypeMgr;

	/**
	 * Returns the Spring bean, whose autowired fields are set. An instance created with new would
	 * have null graphMgr, entityInstanceDAO and entityTypeMgr.
	 */
	public static RelationMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(RelationMgr.class);
	}

	private RelationDAO dao;

	/**
	 * The application context must already be initialized when this constructor runs, because dao
	 * is fetched from it here rather than injected.
	 */
	public RelationMgr() {
		dao = ApplicationContextProvider.getInitializedApplicationContext().getBean(RelationDAO.class);
	}

	public Relation getByUid(String uid, boolean isDeleted) throws JsonProcessingException {
		return dao.getByUid(uid, isDeleted);
	}

	/**
	 * Unlike the two-argument overload, this one ignores the deletion state and turns a missing
	 * relation into EntityObjectNotFoundException instead of returning null.
	 */
	public Relation getByUid(String uid) throws JsonProcessingException, EntityObjectNotFoundException {

		Relation result = dao.getByUid(uid);

		if (result == null) {
			throw new EntityObjectNotFoundException(uid, Relation.class);
		}

		return result;
	}

	public Cursor getAll() {
		return dao.getAll();
	}

	/**
	 * Validation runs before any write. The Mongo insert happens before the graph call, so a
	 * GraphDbException from the edge update leaves the document stored.
	 */
	public void add(Relation relation) throws GraphDbException {

		validateAddOrUpdate(relation);

		// dao.add assigns the generated uid to the relation, so the Edge built on the next line
		// sees that uid.
		dao.add(relation);
		graphMgr.addOrUpdateEdge(new Edge(relation));

	}

	public void edit(Relation relation) throws GraphDbException {

		validateAddOrUpdate(relation);

		dao.edit(relation);
		graphMgr.addOrUpdateEdge(new Edge(relation));

	}

	/**
	 * Only checks that values are present: null, empty or whitespace-only endpoint types and uids
	 * are rejected with an IllegalArgumentException naming the first failing field. Nothing checks
	 * that the entities exist.
	 */
	private void validateAddOrUpdate(Relation relation) {

		String sourceEntityType = relation.getSourceEntityType();
		if (StringUtils.isBlank(sourceEntityType)) {
			throw new IllegalArgumentException("sourceEntityType is null or empty");
		}

		String sourceEntityUid = relation.getSourceEntityUid();
		if (StringUtils.isBlank(sourceEntityUid)) {
			throw new IllegalArgumentException("sourceEntityUid is null or empty");
		}

		String destEntityType = relation.getDestEntityType();
		if (StringUtils.isBlank(destEntityType)) {
			throw new IllegalArgumentException("destEntityType is null or empty");
		}

		String destEntityUid = relation.getDestEntityUid();
		if (StringUtils.isBlank(destEntityUid)) {
			throw new IllegalArgumentException("destEntityUid is null or empty");
		}

	}

	/**
	 * No validation is done. The Mongo document is removed before the edge, so a GraphDbException
	 * leaves the edge without its document.
	 */
	public void delete(Relation relation) throws GraphDbException {

		dao.delete(relation);
		graphMgr.deleteEdge(new Edge(relation));

	}

	public List<Relation> getBackwardRelationsFor(String entityKey, String entityUid, boolean deleted) {
		return dao.getBackwardRelationsFor(entityKey, entityUid, deleted);
	}

	public List<Relation> getForwardRelationsFor(String entityKey, String entityUid, boolean deleted) {
		return dao.getForwardRelationsFor(entityKey, entityUid, deleted);
	}

	public void deleteRelatedRelations(String entityKey, String sourceOrDestuid) {
		dao.deleteRelatedRelations(entityKey, sourceOrDestuid);
	}

	public void changeIsDeletedToFalse(String relationUid) {

		dao.changeIsDeleted(relationUid, false);
	}

	public void changeIsDeletedToTrue(String relationUid) {

		dao.changeIsDeleted(relationUid, true);
	}

	/**
	 * Re-activates the deleted relations of a just-undeleted entity whose other endpoint is not
	 * deleted. For backward relations (only those with direction 2, where the entity is the
	 * destination) it checks the source instance, and for forward relations it checks the
	 * destination instance. For example, with A undeleted, a deleted A→B relation is restored if B
	 * is live, while A→C stays deleted if C is still deleted. An unknown type key throws
	 * EntityTypeNotFoundException midway, and relations already restored stay restored.
	 */
	public void updateRelationsStateAfterUndeleteEntity(String SourceOrDestEntityKey, String sourceOrDestUid)
			throws EntityTypeNotFoundException {

		RelationMgr relationMgr = RelationMgr.getInstance();
		List<Relation> backwardRelations = relationMgr.getBackwardRelationsFor(SourceOrDestEntityKey, sourceOrDestUid,
				true);

		for (Relation relation : backwardRelations) {

			EntityType sourceEntityType = entityTypeMgr.getExistingByKey(relation.getSourceEntityType());
			String sourceUid = relation.getSourceEntityUid();
			boolean deletedOrNot = entityInstanceDAO.isDeleted(sourceEntityType, sourceUid);

			if (deletedOrNot == false) {
				relationMgr.changeIsDeletedToFalse(relation.getUid());
			}
		}

		List<Relation> forwardRelations = relationMgr.getForwardRelationsFor(SourceOrDestEntityKey, sourceOrDestUid,
				true);

		for (Relation relation : forwardRelations) {

			String destEntityKey = relation.getDestEntityType();
			EntityType destEntityType = entityTypeMgr.getExistingByKey(destEntityKey);
			String destUid = relation.getDestEntityUid();
			boolean deletedOrNot = entityInstanceDAO.isDeleted(destEntityType, destUid);
			if (deletedOrNot == false) {
				String relationUid = relation.getUid();
				relationMgr.changeIsDeletedToFalse(relationUid);
			}
		}

	}

	/**
	 * Collects the relations shown by one field: forward relations whose source field name equals
	 * fieldName, followed by backward relations whose destination field name equals it. For
	 * example, with fieldName "owner", a forward relation with sourceEntityFieldName "owner" is
	 * kept and one with "tags" is dropped. A null fieldName yields an empty list.
	 */
	public List<Relation> getMatchedRelationViews(String entityKey, String entityUid, boolean deleted,
			String fieldName) {

		List<Relation> forwardRelations = getForwardRelationsFor(entityKey, entityUid, deleted);
		List<Relation> backwardRelations = getBackwardRelationsFor(entityKey, entityUid, deleted);
		List<Relation> matched = new ArrayList<Relation>();

		if (fieldName != null) {
			for (Relation rel : forwardRelations) {

				if (fieldName.equals(rel.getSourceEntityFieldName())) {
					matched.add(rel);
				}
			}
			for (Relation rel : backwardRelations) {

				if (fieldName.equals(rel.getDestEntityFieldName())) {
					matched.add(rel);
				}
			}
		}
		return matched;
	}

	/**
	 * Copies each parameter that is set and differs from the relation onto the relation and marks
	 * needUpdate. Null or blank parameters never clear existing values. For example, a param
	 * destEntityType of "b" against a stored "a" sets "b". A deleted relation is always undeleted.
	 * The relation is changed in place and returned even when it is not saved. Saving goes through
	 * the bean's edit, so it also validates and updates the graph edge.
	 */
	public Relation modifyRelationIfNeeded(Relation relation, RelationViewTypeParam relationViewTypeParam,
			boolean updateInDatabaseIfNeeded) throws GraphDbException {

		boolean needUpdate = false;

		if (!StringUtils.isBlank(relationViewTypeParam.getDestEntityType())
				&& !relationViewTypeParam.getDestEntityType().equals(relation.getDestEntityType())) {
			needUpdate = true;
			relation.setDestEntityType(relationViewTypeParam.getDestEntityType());
		}

		if (!StringUtils.isBlank(relationViewTypeParam.getBackwardRelationLabel())
				&& !relationViewTypeParam.getBackwardRelationLabel().equals(relation.getBackwardRelationLabel())) {
			needUpdate = true;
			relation.setBackwardRelationLabel(relationViewTypeParam.getBackwardRelationLabel());
		}

		if (!StringUtils.isBlank(relationViewTypeParam.getForwardRelationLabel())
				&& !relationViewTypeParam.getForwardRelationLabel().equals(relation.getForwardRelationLabel())) {
			needUpdate = true;
			relation.setForwardRelationLabel(relationViewTypeParam.getForwardRelationLabel());
		}

		if (!StringUtils.isBlank(relationViewTypeParam.getDestEntityFieldName())
				&& !relationViewTypeParam.getDestEntityFieldName().equals(relation.getDestEntityFieldName())) {
			needUpdate = true;
			relation.setDestEntityFieldName(relationViewTypeParam.getDestEntityFieldName());
		}

		if (!StringUtils.isBlank(relationViewTypeParam.getRelationTypeKey())
				&& !relationViewTypeParam.getRelationTypeKey().equals(relation.getRelationTypeKey())) {
			needUpdate = true;
			relation.setRelationTypeKey(relationViewTypeParam.getRelationTypeKey());
		}

		if (relationViewTypeParam.getRelationDirection() != null
				&& !relationViewTypeParam.getRelationDirection().equals(relation.getRelationDirection())) {
			needUpdate = true;
			relation.setRelationDirection(relationViewTypeParam.getRelationDirection());
		}

		if (!StringUtils.isBlank(relationViewTypeParam.getSrcEntityFieldName())
				&& !relationViewTypeParam.getSrcEntityFieldName().equals(relation.getSourceEntityFieldName())) {
			needUpdate = true;
			relation.setSourceEntityFieldName(relationViewTypeParam.getSrcEntityFieldName());
		}

		if (relation.isDeleted()) {
			relation.setDeleted(false);
			needUpdate = true;
		}

		if (needUpdate && updateInDatabaseIfNeeded) {

			RelationMgr.getInstance().edit(relation);
		}

		return relation;

	}

	/**
	 * Returns null for a null propInfo, and modifyRelationIfNeeded dereferences its param without
	 * a check, so callers must test for null first.
	 */
	public RelationViewTypeParam getRelationViewTypeParam(PropertyInfo propInfo) {
		if (propInfo == null) {
			return null;
		} else
			return new RelationViewTypeParam(propInfo);
	}

}
