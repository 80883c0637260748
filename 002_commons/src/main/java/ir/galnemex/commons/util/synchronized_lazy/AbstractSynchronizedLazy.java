package ir.galnemex.commons.util.synchronized_lazy;

public abstract class AbstractSynchronizedLazy<E> implements SynchronizedLazy<E> {

    private E e = null;

    @Override
    public abstract void invalidate();

    @Override
    public abstract boolean isValid();

    /**
     * Creates the value; called while holding the lock.
     */
    public abstract E create();

    /**
     * Checks a value before it is stored.
     */
    protected abstract void validate(E e);

    protected E get_Internal() {
	return e;
    }

    /**
     * only works on validated values.
     */
    protected void set_Internal(E e) {
	this.e = e;
    }

    @Override
    public void set(E e) {
	// validate runs first so a rejected value is never stored.
	validate(e);
	set_Internal(e);
    }

    private synchronized void doCreate() {
	// Rechecked under the lock so concurrent get() callers run create() only once per
	// invalidation.
	if (!isValid()) {
	    set(create());
	}
    }

    @Override
    public E get() {
	// Unlocked fast path once a value exists.
	if (!isValid()) {
	    doCreate();
	}
	return get_Internal();
    }

    /**
     * @return {@link #get_Internal()} if value is valid, null otherwise.
     */
    public E getIfValid() {
	return isValid() ? get_Internal() : null;
    }

}
