package ir.galnemex.commons.util.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Translates message keys of one fixed locale through a Spring message source.
 */
public class SimpleMessageTranslator implements MessageTranslator {

  private final MessageSource messageSource;
  private final Locale locale;

  public SimpleMessageTranslator(MessageSource messageSource, Locale locale) {
    this.messageSource = messageSource;
    this.locale = locale;
  }

  @Override
  public String getMessage(String key, Object... params) {
    // A missing key throws NoSuchMessageException, which MessageServiceUtil.getSuffixMessage relies on.
    return messageSource.getMessage(key, params, locale);
  }

}
