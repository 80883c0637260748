/*
 * Exports a non-weak type "whole" through EntitiesToDirExporter into a temporary folder, then
 * reads the info.json files back. Each instance's fields point at instances of the weak type
 * "part". The folder names in the paths are instance uids, and field names for the nested parts.
 */
package ir.galnemex.commons.cm.model.entity_instance.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The instances of a type written to a folder: one folder per instance, and the instances of weak types that its
 * fields name in folders of their own below it.
 */
public class EntitiesToDirExporterTest extends CmTestSupport {

	/**
	 * TemporaryFolder gives each test a new empty folder, so the count of entries at the end sees
	 * only this export.
	 */
	@Rule
	public TemporaryFolder output = new TemporaryFolder();

	private static void addType(String key, boolean weak, String properties) {
		EntityType et = EntityTypeMgr.getInstance().createNew();
		et.setKey(key);
		et.setName(key);
		// The weak flag is what lets the parts be written below the whole that names them.
		et.setWeak(weak);
		et.setRawJsonSchema("{\"properties\": " + properties + "}");
		EntityTypeMgr.getInstance().add(et);
	}

	private static String add(String type, String json) throws Exception {
		EntityInstance ei = new EntityInstance(EntityTypeMgr.getInstance().getByKey(type),
				(ObjectNode) JacksonUtils.convertStringToJsonNode(json));
		return EntityInstanceMgrProvider.getMgr(type).add(ei, false).getUid();
	}

	/**
	 * Reads the info.json in the folder at the given path below the export root.
	 */
	private String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(output.getRoot(), path + "/info.json"), StandardCharsets.UTF_8);
	}

	@Test
	public void instancesAndTheirWeakPartsAreWrittenToFolders() throws Exception {
		addType("part", true, "{\"label\": {\"type\": \"string\"}}");
		// A property's type can be the key of another entity type, here "part".
		addType("whole", false, "{\"name\": {\"type\": \"string\"}, \"parts\": {\"type\": \"part\", \"multiple\": true},"
				+ " \"main\": {\"type\": \"part\"}}");
		String p1 = add("part", "{\"label\": \"p1\"}");
		String p2 = add("part", "{\"label\": \"p2\"}");
		// The multiple field holds a list of part uids, and the single field holds one uid.
		String w = add("whole", "{\"name\": \"w\", \"parts\": [\"" + p1 + "\"], \"main\": \"" + p2 + "\"}");
		String deleted = add("whole", "{\"name\": \"gone\"}");
		EntityInstanceMgrProvider.getMgr("whole").delete(deleted, false);

		// Only "whole" is exported. The parts appear only inside the folders of the wholes that
		// name them.
		EntitiesToDirExporter.getInstance().exportAllEntities(EntityTypeMgr.getInstance().getByKey("whole"), output.getRoot());

		// The top-level folder is named after the instance's uid.
		assertTrue(read(w).contains("\"name\":\"w\""));
		// A multiple field has a folder per instance, a single one holds the instance itself.
		assertTrue(read(w + "/parts/" + p1).contains("\"label\":\"p1\""));
		assertTrue(read(w + "/main").contains("\"label\":\"p2\""));
		// Deleted instances are left out.
		assertEquals(1, output.getRoot().list().length);
	}
}
