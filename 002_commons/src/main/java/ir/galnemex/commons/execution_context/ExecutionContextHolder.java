/*
 * Holds a shared default ExecutionContext and a per-thread current one, both produced by a
 * replaceable factory that by default instantiates ExecutionContext reflectively.
 * getCurrentExecutionContext returns the thread's context if one was acquired, otherwise the
 * lazily created default tagged with source "default". Callers must pair
 * acquireAndGetCurrentExecutionContext with disposeCurrentExecutionContext on the same thread.
 * Without that pairing, a reused thread keeps its context and its next acquire throws.
 */
package ir.galnemex.commons.execution_context;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.FactoryUtils;

public class ExecutionContextHolder {

    private Factory<ExecutionContext> factory = FactoryUtils.instantiateFactory(ExecutionContext.class);

    public Factory<ExecutionContext> getFactory() {
        return factory;
    }

    public void setFactory(Factory<ExecutionContext> factory) {
        this.factory = factory;
    }

    protected ExecutionContext createExecutionContext() {
        return getFactory().create();
    }

    private volatile ExecutionContext defaultExecutionContext = null;

    /**
     * Rechecks under the lock so concurrent first calls create only one default; the volatile
     * field makes the finished context visible to unsynchronized readers.
     */
    protected synchronized void initDefaultExecutionContext() {
        if (defaultExecutionContext == null) {
            ExecutionContext c = createExecutionContext();
            c.setSource("default");
            defaultExecutionContext = c;
        }
    }

    public ExecutionContext getDefaultExecutionContext() {
        if (defaultExecutionContext == null) {
            initDefaultExecutionContext();
        }
        return defaultExecutionContext;
    }

    /**
     * Setting null makes the next getDefaultExecutionContext create a fresh default.
     */
    public void setDefaultExecutionContext(ExecutionContext defaultExecutionContext) {
        this.defaultExecutionContext = defaultExecutionContext;
    }

    private ThreadLocal<ExecutionContext> tl = new ThreadLocal<>();

    public ExecutionContext getCurrentExecutionContext() {
        ExecutionContext c = tl.get();
        return c != null ? c : getDefaultExecutionContext();
    }

    public ExecutionContext acquireAndGetCurrentExecutionContext() {
        ExecutionContext c = tl.get();
        if (c != null) {
            throw new IllegalStateException("Current "
                    + ExecutionContext.class.getSimpleName()
                    + " is acquired more than once.");
        }
        c = createExecutionContext();
        tl.set(c);
        return c;
    }

    /**
     * Safe to call without a prior acquire; it then closes nothing and only clears the empty
     * thread-local slot.
     */
    public void disposeCurrentExecutionContext() {
        ExecutionContext c = tl.get();
        if (c != null) {
            c.close();
        }
        tl.remove();
    }

}
