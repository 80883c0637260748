/*
 * A map-backed property source whose entries can be added after it is created. withProperty
 * returns the same object, so calls can be chained.
 */
package ir.galnemex.commons.spring.context;

import java.util.Map;

import org.springframework.core.env.MapPropertySource;

public class SimpleMapPropertySource extends MapPropertySource {

	public SimpleMapPropertySource(String name, Map<String, Object> map) {
		super(name, map);
	}
	
	public void setProperty (String name, Object value) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = source;
		map.put(name, value);
	}

	public SimpleMapPropertySource withProperty(String name, Object value) {
		setProperty(name, value);
		return this;
	}

}
