/*
 * Resolves a message key and optional parameters into display text.
 */
package ir.galnemex.commons.util.i18n;

public interface MessageTranslator {

  public String getMessage(String key, Object... params);

}
