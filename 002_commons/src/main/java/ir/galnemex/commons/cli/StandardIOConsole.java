/*
 * Singleton exposing the process's standard output, error and input streams, with the instance
 * created lazily on first getInstance call through a synchronized lazy holder.
 */
package ir.galnemex.commons.cli;

import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.io.InputStream;
import java.io.PrintStream;

public final class StandardIOConsole {

    private StandardIOConsole() {
    }

    private static final SynchronizedLazy<StandardIOConsole> SYNCH_LAZY_INSTANCE = new AbstractNotNullSynchronizedLazy<StandardIOConsole>() {
		@Override
		public StandardIOConsole create() {
            return new StandardIOConsole();
        }
    };

    public static StandardIOConsole getInstance() {
        return SYNCH_LAZY_INSTANCE.get();
    }

    /**
     * Reads System.out on every call, so a later System.setOut is reflected; the error and input
     * getters behave the same way.
     */
    public PrintStream getStandardOutput() {
        return System.out;
    }

    public PrintStream getStandardError() {
        return System.err;
    }

    public InputStream getStandardInput() {
        return System.in;
    }
}
