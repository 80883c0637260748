/*
 * Tracks validity with its own flag so null can be cached; invalidate lowers the flag but leaves
 * the old value stored.
 */
package ir.galnemex.commons.util.synchronized_lazy;

public abstract class AbstractNullableSynchronizedLazy<E> extends
	AbstractSynchronizedLazy<E> {

    private boolean valid = false;

    @Override
    public boolean isValid() {
	return valid;
    }

    @Override
    public synchronized void invalidate() {
	valid = false;
    }

    @Override
    protected void validate(E e) {
	valid = true;
    }

}
