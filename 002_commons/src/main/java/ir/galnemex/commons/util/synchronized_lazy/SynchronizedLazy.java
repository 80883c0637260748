package ir.galnemex.commons.util.synchronized_lazy;

public interface SynchronizedLazy<E> {

    /**
     * Drops the value; the next get() creates it again.
     */
    public void invalidate();

    public boolean isValid();

    /**
     * performs double check locking.
     */
    public E get();

    public void set(E e);

    /**
     * @return get_Internal() if value is valid, null otherwise.
     */
    public E getIfValid();

}
