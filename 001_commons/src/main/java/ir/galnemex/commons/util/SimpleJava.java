package ir.galnemex.commons.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;

public class SimpleJava {
    private final static transient Logger logger = Logger.getLogger(SimpleJava.class);

    private SimpleJava() {
    }

    public static boolean areEqual(Object obj1, Object obj2) {
	if (obj1 == null)
	    return obj2 == null;
	return obj1.equals(obj2);
    }

    /**
     * Returns true when either of the arguments is null or they are equal.
     */
    public static boolean areNullOrEqual(Object obj1, Object obj2) {
	// Null acts as a wildcard here, unlike areEqual, where null matches only null.
	if (obj1 == null || obj2 == null)
	    return true;
	return obj1.equals(obj2);
    }

    public static boolean isBetween(Date time, Date start, Date end) {
	// Start is inclusive and end exclusive, and a null bound leaves that side open: time equal to
	// start gives true, time equal to end gives false.
	boolean afterStart = (start == null ? true : !start.after(time));
	boolean beforeEnd = (end == null ? true : time.before(end));
	return (afterStart && beforeEnd);
    }

    public static boolean isEmpty(String str) {
	// Whitespace-only strings count as empty, so empty2null turns "  " into null.
	return str == null || str.trim().isEmpty();
    }

    public static <E> boolean isEmpty(Collection<E> c) {
	return c == null || c.isEmpty();
    }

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
	return c == null ? new ObjectMapper().createArrayNode() : c;
    }

    public static <K, V> Map<K, V> wrapNotNull(Map<K, V> m) {
	return m == null ? Collections.emptyMap() : m;
    }

    public static <T> T checkNotNull(T obj) {
	if (obj == null)
	    throw new NullArgumentException("object");
	return obj;
    }

    public static Object getField(Object obj, String f) {
	try {
	    // getDeclaredField sees only fields declared on the runtime class itself, not inherited
	    // ones; any failure, including a field not accessible from this class, is logged and
	    // yields null.
	    return obj.getClass().getDeclaredField(f).get(obj);
	} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | NullPointerException e) {
	    logger.error("Could not get the field '" + f + "' of object " + obj
		    + (obj == null ? "" : " of class " + obj.getClass().getName()), e);
	}
	return null;
    }

    public static Object getFields(Object object, String el) {
	Object obj = object;
	// Each segment is read from the previous result; once a step gives null, every later step hits
	// the NullPointerException catch, logs an error and also returns null.
	for (String part : el.split("[.]"))
	    obj = getField(obj, part);
	return obj;
    }

    public static void printObject(PrintStream printStream, String prefix, Object o) {
	printStream.println(prefix + ":\t" + System.identityHashCode(o) + "\t" + o);
    }

    public static Class<?> getClass(Object obj) {
	return obj == null ? null : obj.getClass();
    }
}
