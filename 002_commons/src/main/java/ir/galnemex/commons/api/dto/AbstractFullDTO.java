/*
 * Base for full entity DTOs; toString prints the simple class name followed by the toStringData
 * map, such as FooDTO{}.
 */
package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractFullDTO<E extends UIDAndDisplayStringProvider> implements EntityFullDTO<E> {
	
	/**
	 * Subclasses override this to add fields; the LinkedHashMap keeps their insertion order in the
	 * printed text.
	 */
	protected Map<String, Object> toStringData() {
		final Map<String, Object> data = new LinkedHashMap<String, Object>();
		return data;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + toStringData();
	}
}
