/*
 * Backs the cache with a ConcurrentHashMap, which rejects null keys and null results.
 */
package ir.galnemex.commons.util.cache;

public abstract class AbstractHashMapCachedFunction<A, B> extends AbstractMapCachedFunction<A, B> {

  public AbstractHashMapCachedFunction() {
    super(new java.util.concurrent.ConcurrentHashMap<>());
  }

}
