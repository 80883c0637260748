/*
 * Static lookup, never instantiated, that hands out FieldInfoContext instances by class. It builds
 * each one reflectively through the class's no-argument constructor and keeps it in a class-wide
 * AbstractHashMapCachedFunction shared by all callers.
 */
package ir.galnemex.commons.api.field_info;

import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.util.cache.AbstractHashMapCachedFunction;
import ir.galnemex.commons.util.cache.CachedFunction;

public class FieldInfoContextProvider {

    private FieldInfoContextProvider() {
    }

    private static CachedFunction<Class<? extends FieldInfoContext<?>>, FieldInfoContext<?>> func_FICClass2Instance =
            new AbstractHashMapCachedFunction<Class<? extends FieldInfoContext<?>>, FieldInfoContext<?>>() {
                @Override
                protected FieldInfoContext<?> getResult(Class<? extends FieldInfoContext<?>> cl) {
                    try {
                        return cl.newInstance();
                    } catch (InstantiationException | IllegalAccessException e) {
                        // Reflection failures are rethrown unchecked, so a class without an
                        // accessible no-arg constructor fails when it is looked up.
                        throw new IllegalArgumentException("Could not instanciate FieldInfoContext instance of " + cl, e);
                    }
                }
            };

    public static <T extends FieldInfoContext<?>> T getFieldInfoContextInstance(Class<T> clazz) {
        // The unchecked cast holds because the value was created from this same class key.
        return (T) func_FICClass2Instance.get(clazz);
    }
}
