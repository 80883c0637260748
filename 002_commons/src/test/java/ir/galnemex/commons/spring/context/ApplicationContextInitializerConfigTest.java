/*
 * Checks that ApplicationContextInitializer_Config sets the active profiles and properties of a
 * Spring context. The first test goes through ApplicationContextProvider with the default
 * configuration and must destroy the shared context in a finally block. The second test names an
 * extra properties file through the COMMONS_TEST_CONFIG_FILE key, set as a system property, and
 * inspects only the environment.
 */
package ir.galnemex.commons.spring.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class ApplicationContextInitializerConfigTest {

	private static final String ENV_VAR = "COMMONS_TEST_CONFIG_FILE";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contextGetsProfilesAndPropertiesFromConfigAndDefaults() {
		ApplicationContext context = ApplicationContextProvider.getApplicationContext(
				"classpath:ir/galnemex/commons/spring/context/initializer-test-context.xml", new ApplicationContextInitializer_Config());
		try {
			// The profile order is execution type, then 'test', then 'auth-cas'.
			assertArrayEquals(new String[] { "cli", "test", "auth-cas" }, context.getEnvironment().getActiveProfiles());
			// 'from-config' comes from the default configuration; the file test overrides the same
			// key.
			assertEquals("from-config", context.getBean("greeting"));
			assertFalse(context.containsBean("webOnly"));
			assertEquals("cli", ApplicationContextProvider.getProperty(ExecutionType.EXECUTION_TYPE));
			// The property is absent, so the given default true is returned.
			assertTrue(ApplicationContextProvider.getPropertyAsBoolean("no.such.flag", true));
		} finally {
			ApplicationContextProvider.destroyTheApplicationContext();
		}
	}

	private static ConfigurableEnvironment initializedEnvironment(String configFile) {
		// The initializer finds the key as a system property; it is cleared in finally so later
		// tests see the default configuration.
		System.setProperty(ENV_VAR, configFile);
		try {
			GenericApplicationContext context = new GenericApplicationContext();
			// Only the environment is read afterwards; the context is never refreshed, so no beans
			// are created.
			new ApplicationContextInitializer_Config().initialize(context);
			return context.getEnvironment();
		} finally {
			System.clearProperty(ENV_VAR);
		}
	}

	@Test
	public void fileNamedByTheConfiguredVariableOverridesAndInvalidValuesStay() throws IOException {
		File file = tmp.newFile("override.properties");
		FileWriter writer = new FileWriter(file);
		// execution.type=batch replaces 'cli' at the head of the profile list, and greeting
		// overrides the configured value.
		writer.write("greeting=from-file\nexecution.type=batch\n");
		writer.close();
		ConfigurableEnvironment environment = initializedEnvironment(file.getPath());
		assertEquals("from-file", environment.getProperty("greeting"));
		// an unknown execution type is only warned about
		assertArrayEquals(new String[] { "batch", "test", "auth-cas" }, environment.getActiveProfiles());
	}

}
