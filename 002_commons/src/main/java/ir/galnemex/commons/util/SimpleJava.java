/*
 * Static null-tolerant helpers for equality, date ranges, blank checks, replacing null containers
 * with empty ones, and reflective field reads. The field readers log failures and return null
 * instead of throwing, so getFields walks a dotted path field by field and ends in null once any
 * step fails.
 */
package ir.galnemex.commons.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class SimpleJava {

  private static final transient org.apache.log4j.Logger logger = org.apache.log4j.Logger
      .getLogger(SimpleJava.class);

  private SimpleJava() {
  }

  public static boolean areEqual(Object obj1, Object obj2) {
    if (obj1 == null) {
      return obj2 == null;
    }
    return obj1.equals(obj2);
  }

  /**
   * Either side being null counts as a match, so null acts as a wildcard: areNullOrEqual(null,
   * "x") is true.
   */
  public static boolean areNullOrEqual(Object obj1, Object obj2) {
    if (obj1 == null || obj2 == null) {
      return true;
    }
    return obj1.equals(obj2);
  }

  public static boolean isBetween(Date time, Date start, Date end) {
    // The range is half-open, [start, end): a time equal to start is inside, a time equal to end
    // is outside, and a null bound leaves that side open.
    boolean afterStart = start == null || !start.after(time);
    boolean beforeEnd = end == null || time.before(end);
    return afterStart && beforeEnd;
  }

  public static boolean isEmpty(String str) {
    // Whitespace-only strings count as empty, so empty2null("  ") returns null.
    return str == null || str.trim().isEmpty();
  }

  public static <E> boolean isEmpty(Collection<E> c) {
    return c == null || c.isEmpty();
  }

  /**
   * @param s
   *          string
   * @return s if s is not empty null otherwise
   */
  public static String empty2null(String s) {
    return isEmpty(s) ? null : s;
  }

  public static <E> int size(Collection<E> c) {
    return c == null ? 0 : c.size();
  }

  public static <E> Collection<E> wrapNotNull(Collection<E> c) {
    return c == null ? Collections.emptyList() : c;
  }
  public static JsonNode wrapNotNull(JsonNode c) {
    // A new empty array node is created on each call, so callers never share one instance.
    return c == null ? new ObjectMapper().createArrayNode() : c;
  }
  
  public static <L, V> Map<L, V> wrapNotNull(Map<L, V> m) {
    return m == null ? Collections.emptyMap() : m;
  }

  public static Object getField(Object obj, String f) {
    try {
      // getDeclaredField sees only fields declared on the runtime class itself, not inherited
      // ones, and without setAccessible a private field raises IllegalAccessException; that
      // exception and a null obj are both caught below.
      return obj.getClass().getDeclaredField(f).get(obj);
    } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException
        | SecurityException | NullPointerException e) {
      logger.error("Could not get the field '" + f + "' of object " + obj
          + (obj == null ? "" : " of class " + obj.getClass().getName()), e);
      return null;
    }
  }

  public static Object getFields(Object object, String el) {
    Object obj = object;
    // The path is split on literal dots. After a step yields null, each later step gets a null
    // obj, logs, and returns null again.
    for (String part : el.split("[.]")) {
      obj = getField(obj, part);
    }
    return obj;
  }

  public static void printObject(PrintStream printStream, String prefix, Object o) {
    // The identity hash tells apart instances whose toString output is the same.
    printStream.println(prefix + ":\t" + System.identityHashCode(o) + "\t" + o);
  }

  public static Class<?> getClass(Object obj) {
    return obj == null ? null : obj.getClass();
  }

}
