/*
 * Wraps one key and value in an immutable singleton map, so calling setProperty on it throws.
 */
package ir.galnemex.commons.spring.context;

import java.util.Collections;

public class SinglePropertySource extends SimpleMapPropertySource {

	public SinglePropertySource(String name, String key, Object value) {
		super(name, Collections.singletonMap(key, value));
	}

}
