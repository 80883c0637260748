/*
 * Adds an integer version property to entities so that concurrent edits are detected. A new entity
 * starts at version 0. On each edit, the version the client sent must equal the stored one, and
 * the stored version is then raised by one. The property descriptor is built once in the
 * constructor as a non-searchable integer labelled "version".
 */
package ir.galnemex.commons.cm.aspect.concurrent_edit_protected;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;

public class Aspect_ConcurrentEditProtected extends AbstractAspect {

	public static final String NAME = "concurrentEditProtected";

	@Override
	public String getName() {
		return NAME;
	}

	private static final String FIELD_TYPE = "integer";

	private static final String FIELD_LABEL = "version";

	private static final boolean SEARCHABLE = false;

	private PropertyInfo propertyInfo;

	public Aspect_ConcurrentEditProtected() {
		propertyInfo = createProperty();
	}

	private PropertyInfo createProperty() {
		return new PropertyInfo(getPropertyName(), FIELD_TYPE, FIELD_LABEL, SEARCHABLE);
	}

	@Override
	public PropertyInfo getPropertyInfo() {
		return propertyInfo;
	}

	private void setVersionFor(EntityInstance version, int versionNumber) {
		version.set(getPropertyName(), new IntNode(versionNumber));
	}

	private static final int DEFAULT_INITIAL_VALUE = 0;

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityPropertyVersioning) {
		// Any version sent with a new entity is overwritten, so each entity starts from 0.
		setVersionFor(entityPropertyVersioning, DEFAULT_INITIAL_VALUE);
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance,
			EntityInstance newEntityInstance) {
		JsonNode oldEntityObject = oldEntityInstance.get(getPropertyName());
		JsonNode newEntityObject = newEntityInstance.get(getPropertyName());
		// The check runs only when a version is stored. Stored 3 with incoming 3 saves 4, while
		// stored 3 with incoming 2 throws, because the client edited a stale copy.
		if (oldEntityObject != null && oldEntityObject.asInt() != newEntityObject.asInt()) {
			throw new InconsistenceEntityVersionException();
		}
		// An entity saved without a version counts as version 0, so its first edit stores 1
		// whatever the client sent.
		if (oldEntityObject == null) {
			newEntityObject = new IntNode(0);
		}
		setVersionFor(newEntityInstance, (newEntityObject.asInt() + 1));
	}

}
