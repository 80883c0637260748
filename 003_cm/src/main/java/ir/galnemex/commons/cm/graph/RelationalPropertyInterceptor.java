/*
 * Takes an incoming entity, collects its relations and writes each one to the graph store as an
 * edge, then returns the entity unchanged. Relations come from two places: single properties whose
 * field-type handler reports a relation, and the forward relations the relation manager already
 * holds for the entity's type key and uid. A failed graph write is logged for that relation only,
 * and the loop goes on to the next one.
 */
package ir.galnemex.commons.cm.graph;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.relation.Aspect_Relationable;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationMgr;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.logic.GraphDbException;
import ir.galnemex.commons.cm.graph.model.logic.GraphMgrInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class RelationalPropertyInterceptor implements IncomingEntityInterceptor {

	private static final transient Logger logger = Logger.getLogger(RelationalPropertyInterceptor.class);

	@Autowired
	private GraphMgrInterface graphMgr;

	@Autowired
	private Aspect_Relationable aspect_Relationable;

	@Autowired
	private FieldTypeHandlerManager fieldTypeHandlerManager;

	@Override
	public EntityInstance intercept(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		// A null entry is skipped. A GraphDbException is logged and the loop continues, so the
		// entity is returned even if none of its edges were stored.
		List<Relation> relations = findRelationsFromEntity(entityInstance);
		for (Relation relation : relations) {
			if (relation != null) {
				try {
					graphMgr.addOrUpdateEdge(new Edge(relation));
				} catch (GraphDbException e) {
					logger.error("", e);
				}
			}
		}

		return entityInstance;
	}

	/**
	 * Field relations are added first, in iteration order, and forward relations after them.
	 * Nothing here removes duplicates when both sources report the same relation.
	 */
	private List<Relation> findRelationsFromEntity(EntityInstance entityInstance) {
		List<Relation> out = new ArrayList<>();
		EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityInstance) {
				Relation result = findRelationsForSingleField(singlePropertyInstance, entityInstance);
				if (result != null)
					out.add(result);
				// Returns the property's existing data rather than building new data.
				return singlePropertyInstance.getData();
			}

		}, entityInstance, true);
		List<Relation> forwardRelations = RelationMgr.getInstance().getForwardRelationsFor(entityInstance.getEntityTypeKey(), entityInstance.getUid(),
				Boolean.TRUE);
		for (Relation relation : forwardRelations) {
			out.add(relation);
		}
		return out;
	}

	private Relation findRelationsForSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityInstance) {
		// The handler is chosen by the property's info. A null result means the field has no
		// relation, and the caller then adds nothing.
		return fieldTypeHandlerManager.getHandler(singlePropertyInstance.getPropertyInfo()).getRelationsIfExists(singlePropertyInstance, entityInstance);
	}

}
