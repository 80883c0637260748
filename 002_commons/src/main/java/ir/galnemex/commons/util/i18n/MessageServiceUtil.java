/*
 * Helpers for message keys. Verbatim keys carry their own label behind a fixed prefix, and
 * getSuffixMessage falls back to ever shorter dotted suffixes of a key. After each miss it strips
 * the first dotted segment, and it stops when stripping changes nothing. If no suffix resolves, it
 * logs the first miss and returns the last segment as text.
 */
package ir.galnemex.commons.util.i18n;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.NoSuchMessageException;

public class MessageServiceUtil {

  private static final transient org.apache.log4j.Logger logger = org.apache.log4j.Logger
      .getLogger(MessageServiceUtil.class);

  private MessageServiceUtil() {
  }

  public static final Locale LOCALE_FA_IR = new Locale("fa", "IR");

  public static final String VERBATIM_KEY_PREFIX = "$verbatim.";

  /**
   * A verbatim key carries its label as it is to be shown, with no message lookup.
   */
  public static String createVerbatimKey(String label) {
    return VERBATIM_KEY_PREFIX + label;
  }

  public static boolean isVerbatimKey(String messageKey) {
    return messageKey.startsWith(VERBATIM_KEY_PREFIX);
  }

  public static String getVerbatimLabel(String messageKey) {
    if (!isVerbatimKey(messageKey))
      throw new IllegalArgumentException("given message key '" + messageKey + "' is not a verbatim key.");
    // createVerbatimKey("Total") followed by getVerbatimLabel returns "Total" again.
    return messageKey.substring(VERBATIM_KEY_PREFIX.length());
  }

  public static String getSuffixMessage(String messageKey, MessageTranslator messageTranslator) {
    // An empty key already equals prevMessageKey, so the loop never runs and "" is returned, with
    // a null exception logged.
    String prevMessageKey = "";
    String currMessageKey = messageKey;
    NoSuchMessageException firstException = null;
    // For "order.item.name" it tries "order.item.name", "item.name" and "name". Stripping "name"
    // leaves it unchanged, which ends the loop.
    while (!StringUtils.equals(prevMessageKey, currMessageKey)) {
      try {
        return messageTranslator.getMessage(currMessageKey);
      } catch (NoSuchMessageException e) {
        if (logger.isDebugEnabled()) logger.debug("could not find message for " + currMessageKey, e);
        if (firstException == null) firstException = e;
        prevMessageKey = currMessageKey;
        currMessageKey = currMessageKey.replaceFirst("^[^\\.]*\\.", "");
      }
    }
    logger.error("", firstException);
    // The remaining undotted segment, such as "name", serves as the fallback text.
    return currMessageKey;
  }

}
