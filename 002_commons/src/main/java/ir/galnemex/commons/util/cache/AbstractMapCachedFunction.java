/*
 * Memoizes the subclass's getResult per key in a map supplied by the constructor. get reads
 * without locking, and only on a miss enters the synchronized getCreated, which checks again
 * before computing. Concurrent misses on one instance therefore compute a key once.
 */
package ir.galnemex.commons.util.cache;

import java.util.Map;

public abstract class AbstractMapCachedFunction<A, B> implements CachedFunction<A, B> {

  private final Map<A, B> map;

  protected abstract B getResult(A key);

  protected Map<A, B> getMap() {
    return this.map;
  }

  public AbstractMapCachedFunction(Map<A, B> mapImplementation) {
    this.map = mapImplementation;
  }

  @Override
  public B getIfCached(A key) {
    return getMap().get(key);
  }

  private synchronized B getCreated(A key) {
    B value = this.getIfCached(key);
    // A stored null counts as a miss, so a key whose result is null is recomputed on every get.
    if (value == null) {
      value = getResult(key);
      this.getMap().put(key, value);
    }
    return value;
  }

  @Override
  public B get(A key) {
    B value = this.getIfCached(key);
    if (value == null)
      value = this.getCreated(key);
    return value;
  }

  @Override
  public void clear() {
    this.getMap().clear();
  }

  @Override
  public void clear(A key) {
    this.getMap().remove(key);
  }

  @Override
  public boolean isCached(A key) {
    return this.getMap().containsKey(key);
  }

}
