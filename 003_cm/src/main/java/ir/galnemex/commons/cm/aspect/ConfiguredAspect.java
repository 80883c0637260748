/*
 * Pairs an aspect with its JSON object configuration. The constructor fills both fields through
 * their setters, and both can be replaced later.
 */
package ir.galnemex.commons.cm.aspect;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ConfiguredAspect {
	private Aspect aspect;

	public Aspect getAspect() {
		return aspect;
	}

	public void setAspect(Aspect aspect) {
		this.aspect = aspect;
	}

	private ObjectNode config;

	public ObjectNode getConfig() {
		return config;
	}

	public void setConfig(ObjectNode config) {
		this.config = config;
	}

	public ConfiguredAspect(Aspect aspect, ObjectNode config) {
		setAspect(aspect);
		setConfig(config);
	}
}
