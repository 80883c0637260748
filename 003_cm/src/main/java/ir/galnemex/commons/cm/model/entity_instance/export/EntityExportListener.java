package ir.galnemex.commons.cm.model.entity_instance.export;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.model.entity_type.EntityType;

/**
 * Some fields of entities should be change before being exported 
 */
public interface EntityExportListener {
	/**
	 * Called once for each exported entity, nested ones included, and may change entityJson in
	 * place.
	 */
	void onBeforeExport(EntityType entityType, ObjectNode entityJson);
}
