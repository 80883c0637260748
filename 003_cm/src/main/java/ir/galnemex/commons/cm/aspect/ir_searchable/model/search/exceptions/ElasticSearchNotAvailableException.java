/*
 * Checked exception with no state of its own; each of the four constructors passes its message
 * and/or cause unchanged to Exception, so callers must declare or catch it.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.exceptions;

public class ElasticSearchNotAvailableException extends Exception {
  private static final long serialVersionUID = 1L;

  public ElasticSearchNotAvailableException() {
    super();
  }

  public ElasticSearchNotAvailableException(String message) {
    super(message);
  }

  public ElasticSearchNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }

  public ElasticSearchNotAvailableException(Throwable cause) {
    super(cause);
  }
}
