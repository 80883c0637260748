/*
 * Runs a JavaScript function's source against one entity instance and returns what the function
 * returns. Before the call, each of the instance's properties is exposed to the script as an
 * engine variable.
 */
package ir.galnemex.commons.cm.util;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class EntityInstanceUtils {
	public static Object evalJavascriptFunction(String func, Map<String, PropertyInfo> properties, EntityInstance entityInstance) {
		// With no function, the instance's uid is the result.
		if (func == null)
			return entityInstance.getUid();
		// A new engine on each call keeps variables from one instance out of the next.
		ScriptEngineManager factory = new ScriptEngineManager();
		// create a JavaScript engine
		ScriptEngine engine = factory.getEngineByName("JavaScript");

		try {
			// func must be a function expression; binding it to a global lets invokeFunction call
			// it later by name, with no arguments.
			engine.eval("var __theFunction = " + func);

			for (Map.Entry<String, PropertyInfo> entry : properties.entrySet()) {
				PropertyInfo propInfo = entry.getValue();
				JsonNode property = entityInstance.get(entry.getKey());
				if (!JacksonUtils.isNull(property) && propInfo != null) {
					if (engine.getContext() != null) {
						FieldTypeHandlerManager ftmgr = FieldTypeHandlerManager.getInstance();
						ftmgr.getHandler(propInfo).prepareEnvironmentForScriptExecution(engine, entityInstance.getPropertyInstance(entry.getKey()));
					}
				} else {
					// Null properties and properties without PropertyInfo are bound to an empty
					// string, so the script sees a defined variable instead of a reference error.
					engine.put(entry.getKey(), "");
				}
			}
			Invocable inv = (Invocable) engine;

			return inv.invokeFunction("__theFunction");
		} catch (ScriptException | NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
	}
}
