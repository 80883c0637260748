package ir.galnemex.commons.persistence.hibernate.interception;

/**
 * An entity implementing this interface will have the same behaviours as {@link
 * SaveIntercepted} and {@link FlushIntercepted}.
 *
 * @see SaveIntercepted
 * @see FlushIntercepted
 */
public interface SaveOrFlushIntercepted extends SaveIntercepted, FlushIntercepted {
}
