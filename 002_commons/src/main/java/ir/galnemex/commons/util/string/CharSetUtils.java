/*
 * Keeps the UTF-8 charset name and the Charset resolved from it once, at class load.
 */
package ir.galnemex.commons.util.string;

import java.nio.charset.Charset;

public class CharSetUtils {
    // @formatter:off
    public static final String  CHARSETCODE_UTF8    = "UTF-8";
    public static final Charset CHARSET_UTF8        = Charset.forName(CHARSETCODE_UTF8);
    // @formatter:on
}
