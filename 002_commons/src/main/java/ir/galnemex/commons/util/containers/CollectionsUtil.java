/*
 * Static list and collection helpers for null-safe indexed access and size, membership tests,
 * conversion to typed or primitive arrays, a search over sorted doubles, and wrapping an iterator.
 * The _Nullable variants return null for a null list or an out-of-range index, while getFirst,
 * getLast and getRandom throw on an empty list. The protected constructor lets the deprecated
 * CollectionsUtil in the parent package subclass it.
 */
package ir.galnemex.commons.util.containers;

import ir.galnemex.commons.util.SimpleJava;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections4.iterators.IteratorIterable;

public class CollectionsUtil {

  protected CollectionsUtil() {
  }

  public static <T> T getNullable(List<T> list, int index) {
    // Both bounds are checked: with size 3, index 3 or -1 gives null.
    if ((list != null) && (index >= 0) && (list.size() > index))
      return list.get(index);
    else return null;
  }

  public static <T> T getFirst(List<T> list) {
    return list.get(0);
  }

  public static <T> T getFirst_Nullable(List<T> list) {
    return CollectionsUtil.getNullable(list, 0);
  }

  public static <T> T getLast(List<T> list) {
    return list.get(list.size() - 1);
  }

  public static <T> T getLast_Nullable(List<T> list) {
    if (list == null)
      return null;
    // For an empty list the index is -1, which getNullable rejects, so null is returned.
    return CollectionsUtil.getNullable(list, list.size() - 1);
  }

  public static <T> T getRandom(List<T> list, Random rand) {
    // On an empty list nextInt(0) throws IllegalArgumentException.
    return list.get(rand.nextInt(list.size()));
  }

  public static <T> T getRandom(List<T> list) {
    return CollectionsUtil.getRandom(list, new Random());
  }

  public static <T> int getSize(Collection<T> collection) {
    return collection == null ? 0 : collection.size();
  }

  public static <T> boolean remove(Collection<T> collection, T member) {
    return collection == null ? false : collection.remove(member);
  }

  public static <T> boolean isIn(T a, Collection<T> c) {
    return c != null && c.contains(a);
  }

  @SafeVarargs
  public static <T> boolean isIn(T a, T... b) {
    // A null varargs array gives false; a null element matches a null a through areEqual.
    if (b != null)
      for (T t: b)
        if (SimpleJava.areEqual(a, t))
          return true;
    return false;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(Collection<T> collection, Class<T> arrayElementClass) {
    // The array is made at exactly the collection's size, so toArray fills and returns it with the
    // runtime element type arrayElementClass.
    return collection.toArray((T[]) java.lang.reflect.Array.newInstance(arrayElementClass,
        collection.size()));
  }

  public static byte[] toArray_byte(Collection<? extends Number> collection) {
    byte[] arr = new byte[collection.size()];
    int index = 0;
    for (Number num: collection) {
      // byteValue narrows, so an Integer 300 becomes 44; a null element throws
      // NullPointerException.
      arr[index] = num.byteValue();
      ++index;
    }
    return arr;
  }

  public static int[] toArray_int(Collection<? extends Number> collection) {
    int[] arr = new int[collection.size()];
    int index = 0;
    for (Number num: collection) {
      arr[index] = num.intValue();
      ++index;
    }
    return arr;
  }

  public static long[] toArray_long(Collection<? extends Number> collection) {
    long[] arr = new long[collection.size()];
    int index = 0;
    for (Number num: collection) {
      arr[index] = num.longValue();
      ++index;
    }
    return arr;
  }

  public static float[] toArray_float(Collection<? extends Number> collection) {
    float[] arr = new float[collection.size()];
    int index = 0;
    for (Number num: collection) {
      arr[index] = num.floatValue();
      ++index;
    }
    return arr;
  }

  public static double[] toArray_double(Collection<? extends Number> collection) {
    double[] arr = new double[collection.size()];
    int index = 0;
    for (Number num: collection) {
      arr[index] = num.doubleValue();
      ++index;
    }
    return arr;
  }

  public static char[] toArray_char(Collection<? extends Character> collection) {
    char[] arr = new char[collection.size()];
    int index = 0;
    for (Character ch: collection) {
      // Unboxing a null element throws NullPointerException.
      arr[index] = ch;
      ++index;
    }
    return arr;
  }

  /**
   * a is sorted
   * 
   * @return index of the a[index] <= query < a[index+1]
   */
  public static int binarySearch(double[] a, double query) {
    // An empty array throws ArrayIndexOutOfBoundsException here.
    if (query < a[0])
      return -1;
    // With both ends handled first, the loop keeps a[l] <= query < a[r], treating r = a.length as
    // beyond the end.
    if (a[a.length - 1] <= query)
      return a.length - 1;
    int l = 0;
    int r = a.length;
    // For a = {1,3,5,7} and query 4: l=0, r=4; mid 2 holds 5 > 4, so r=2; mid 1 holds 3 <= 4, so
    // l=1; the result is 1. Among equal values the last index is returned: {1,3,3,5} with query 3
    // gives 2.
    while (r - l > 1) {
      // An unsigned shift keeps the midpoint correct even if l + r overflows int.
      final int mid = (l + r) >>> 1;
      if (a[mid] <= query) {
        l = mid;
      } else {
        r = mid;
      }
    }
    return l;
  }

  public static <T> IteratorIterable<T> createIterable(Iterator<T> iterator) {
    // The iterable draws from the given iterator, so elements a loop has consumed are not seen
    // again.
    return new IteratorIterable<T>(iterator);
  }

}
