/*
 * Backs the cache with a TreeMap, ordering keys naturally or by the given comparator, which then
 * also decides key equality.
 */
package ir.galnemex.commons.util.cache;

import java.util.Comparator;

public abstract class AbstractTreeMapCachedFunction<A, B> extends AbstractMapCachedFunction<A, B> {

  public AbstractTreeMapCachedFunction() {
    super(new java.util.TreeMap<>());
  }

  public AbstractTreeMapCachedFunction(Comparator<? super A> comparator) {
    super(new java.util.TreeMap<>(comparator));
  }

}
