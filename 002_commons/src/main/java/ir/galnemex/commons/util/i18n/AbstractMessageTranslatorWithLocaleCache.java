/*
 * Answers each getMessage through a SimpleMessageTranslator for the subclass's current locale. One
 * translator is built per locale on first use and reused from a hash-map cached function. The
 * locale is asked for on every call, so a change in getCurrentLocale takes effect on the next
 * message.
 */
package ir.galnemex.commons.util.i18n;

import ir.galnemex.commons.util.cache.AbstractHashMapCachedFunction;
import ir.galnemex.commons.util.cache.CachedFunction;

import java.util.Locale;

import org.springframework.context.MessageSource;

public abstract class AbstractMessageTranslatorWithLocaleCache implements MessageTranslator {

  private final MessageSource messageSource;

  private final CachedFunction<Locale, MessageTranslator> func_MessageTranslator = new AbstractHashMapCachedFunction<Locale, MessageTranslator>() {

    @Override
    protected MessageTranslator getResult(Locale lang) {
      // This runs lazily on the first get, after the constructor has set messageSource, even
      // though the field initializer runs before the constructor body.
      return new ir.galnemex.commons.util.i18n.SimpleMessageTranslator(
          AbstractMessageTranslatorWithLocaleCache.this.messageSource, lang);
    }
  };

  protected abstract Locale getCurrentLocale();

  public MessageTranslator getMessageTranslator() {
    // The backing ConcurrentHashMap rejects null keys, so getCurrentLocale must not return null.
    return this.func_MessageTranslator.get(this.getCurrentLocale());
  }

  public AbstractMessageTranslatorWithLocaleCache(MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  @Override
  public String getMessage(String key, Object... params) {
    return this.getMessageTranslator().getMessage(key, params);
  }
  
}
