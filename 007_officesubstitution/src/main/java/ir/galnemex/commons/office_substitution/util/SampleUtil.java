/*
 * Declares an empty public class with no fields or methods.
 */
package ir.galnemex.commons.office_substitution.util;

public class SampleUtil {
}
