/*
 * Caches a value that must not be null: null marks the value as absent, invalidate clears it, and
 * set, including on a create() result, rejects null.
 */
package ir.galnemex.commons.util.synchronized_lazy;

public abstract class AbstractNotNullSynchronizedLazy<E> extends
	AbstractSynchronizedLazy<E> {

    @Override
    public boolean isValid() {
	return get_Internal() != null;
    }

    @Override
    public synchronized void invalidate() {
	set_Internal(null);
    }

    @Override
    public void validate(E e) {
	if (e == null) {
	    throw new IllegalArgumentException(getClass().getSimpleName()
		    + " instances do not accept null values.");
	}
    }

}
