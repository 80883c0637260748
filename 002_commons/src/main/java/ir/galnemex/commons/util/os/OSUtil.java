/*
 * Tests whether the "os.name" system property starts with "Windows". The test sits inside a
 * SynchronizedLazy, and isOperatingSystemWindows returns the value that its get() supplies.
 */
package ir.galnemex.commons.util.os;

import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

public class OSUtil {

	private final static SynchronizedLazy<Boolean> syn_win = new AbstractNotNullSynchronizedLazy<Boolean>() {
		@Override
		public Boolean create() {
			return System.getProperty("os.name").startsWith("Windows");
		}
	};

	public static boolean isOperatingSystemWindows() {
		return syn_win.get();
	}

}
