/*
 * Contract for a per-key cache of computed values: test, peek, fetch-or-compute, and evict one or
 * all entries.
 */
package ir.galnemex.commons.util.cache;

public interface CachedFunction<A, B> {

  public boolean isCached(A key);

  public B getIfCached(A key);

  public B get(A key);

  public void clear(A key);

  public void clear();

}
