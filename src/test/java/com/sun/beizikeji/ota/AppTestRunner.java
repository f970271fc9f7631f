package com.sun.beizikeji.ota;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;

/**
 * Robolectric never loads classes under "com.sun." into its Android sandbox (it takes them for the
 * JDK's), yet most of this app lives there. This runner has the sandbox load the app's own packages.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/**
	 * Each prefix ends in a dot, so com.sun.ota.tasks.CheckUpdateTask matches but a name like
	 * com.sun.otax does not.
	 */
	private static final String[] APP_PACKAGES = {"com.sun.beizikeji.", "com.sun.ota.", "com.sun.util.",
			"com.sun.browser.", "com.sun.app.", "com.sun.alertview.", "com.sun.lzyzsd.", "com.sun.liulei."};

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from Robolectric's own config and changes only shouldAcquire; the instrumented
		// packages are copied into a new list.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				new ArrayList<>(b.instrumentedPackages), b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
				b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				for (String pkg : APP_PACKAGES) {
					if (name.startsWith(pkg)) {
						return true;
					}
				}
				// Any other name, including the JDK's com.sun. classes, keeps Robolectric's rule.
				return super.shouldAcquire(name);
			}
		};
	}
}
