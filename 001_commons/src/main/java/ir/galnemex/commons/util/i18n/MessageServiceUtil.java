/*
 * Message-key helpers: building and unwrapping keys marked with a verbatim prefix, and resolving a
 * message by falling back to ever shorter dotted suffixes of its key through a MessageTranslator.
 */
package ir.galnemex.commons.util.i18n;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.NoSuchMessageException;

public class MessageServiceUtil {
    private final static transient Logger logger = Logger.getLogger(MessageServiceUtil.class);
    public static final String VERBATIM_KEY_PREFIX = "$verbatim.";
    public static String createVerbatimKey(String label) {
        return VERBATIM_KEY_PREFIX + label;
    }
    public static boolean isVerbatimKey(String messageKey) {
        return messageKey.startsWith(VERBATIM_KEY_PREFIX);
    }
    public static String getVerbatimLabel(String messageKey) {
        if (!isVerbatimKey(messageKey))
            throw new IllegalArgumentException("given message key '" + messageKey + "' is not a verbatim key.");
        // Strips exactly the prefix, so "$verbatim.Save" yields "Save".
        return messageKey.substring(VERBATIM_KEY_PREFIX.length());
    }

    public static final Locale LOCALE_FA_IR = new Locale("fa", "IR");

    private MessageServiceUtil() {
    }
    /**
     * Looks up the message of the key, dropping its leading dot-separated
     * segment after each miss; returns the last key tried if none is found.
     */
    public static String getSuffixMessage(String messageKey, MessageTranslator messageTranslator) {
        // With prev starting as an empty string, at least one lookup happens unless the key itself
        // is empty; then nothing is looked up and the empty key is returned.
        String prevMessageKey = "";
        String currMessageKey = messageKey;
        NoSuchMessageException firstException = null;

        // For "x.y.z" the tries are "x.y.z", "y.z" and "z"; after the miss on "z" the pattern
        // finds no dot, the key stays "z" and the loop stops.
        while (!StringUtils.equals(prevMessageKey, currMessageKey)) {
            try {
                return messageTranslator.getMessage(currMessageKey);
            } catch (NoSuchMessageException exception) {
                if (logger.isDebugEnabled())
                    logger.debug("could not find message for " + currMessageKey, exception);
                if (firstException == null) {
                    // Only the first miss, the one for the full key, is kept for the final error
                    // log.
                    firstException = exception;
                }
                prevMessageKey = currMessageKey;
                currMessageKey = currMessageKey.replaceFirst("^[^\\.]*\\.", "");
            }
        }

        logger.error("", firstException);
        return currMessageKey;
    }
}
