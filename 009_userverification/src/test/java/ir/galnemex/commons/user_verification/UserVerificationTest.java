/*
 * Tests SMS verification codes end to end. start launches an in-memory Mongo server, passes its
 * port and the outbox folder on as system properties, builds the Spring context and takes the
 * UserSmsVerificationManager from it. Each sent message lands as a file in the outbox, which
 * sentMessage reads back. The outbox is emptied before each test so exactly one file is expected,
 * and any setting override is removed after each test.
 */
package ir.galnemex.commons.user_verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.user_verification.core.UserSmsVerificationManager;
import ir.galnemex.commons.user_verification.core.exception.SmsSendingProblemException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * SMS verification codes on the in-memory MongoDB stand-in, sent through the Kavenegar stand-in,
 * which writes each message to a file in target/sms-outbox.
 */
public class UserVerificationTest {

	/**
	 * Relative path, resolved against the working directory of the test run.
	 */
	private static final File OUTBOX = new File("target/sms-outbox");
	private static final String PHONE = "09120000001";

	private static MongoServer mongo;
	private static ApplicationContext context;
	private static UserSmsVerificationManager manager;

	@BeforeClass
	public static void start() {
		mongo = new MongoServer(new MemoryBackend());
		// Both properties are set before the context is created below.
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		System.setProperty("kavenegar.outbox.dir", OUTBOX.getAbsolutePath());
		context = ApplicationContextProvider.getApplicationContext("classpath:user_verification-test-context.xml",
				new ApplicationContextInitializer_Config());
		manager = context.getBean(UserSmsVerificationManager.class);
	}

	@AfterClass
	public static void stop() {
		// The context is closed before the database it uses is shut down.
		ApplicationContextProvider.destroyTheApplicationContext();
		mongo.shutdown();
	}

	@Before
	public void emptyOutbox() {
		// listFiles returns null while the folder does not exist yet, which the loop guard covers.
		File[] files = OUTBOX.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	/**
	 * Removing the source added by override() keeps a changed setting from leaking into the next
	 * test; when no override was added, nothing is removed.
	 */
	@After
	public void dropSettingOverrides() {
		((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().remove("override");
	}

	@Test
	public void sentCodeIsAcceptedAndAWrongOneRefused() throws Exception {
		manager.sendVerificationCode(PHONE);

		// Group 1 captures the digits after "message:" in the receptor/sender/message text of the
		// written file.
		Matcher m = Pattern.compile("receptor: " + PHONE + "\\s+sender: \\d+\\s+message: (\\d+)").matcher(sentMessage());
		assertTrue(m.find());
		String code = m.group(1);
		assertEquals(5, code.length());
		assertTrue(manager.isTokenValid(PHONE, code));
		// The wrong code is picked to differ from the real one: 00000, or 11111 if the real code
		// is 00000.
		assertFalse(manager.isTokenValid(PHONE, code.equals("00000") ? "11111" : "00000"));
		// A correct code is refused for a different phone number.
		assertFalse(manager.isTokenValid("09129999999", code));
	}

	@Test
	public void aNewCodeCancelsTheOldOneAndExpiredCodesAreRefused() throws Exception {
		manager.sendVerificationCode(PHONE, "12345");
		// The second send for the same phone makes the first code invalid.
		manager.sendVerificationCode(PHONE, "67890");
		assertFalse(manager.isTokenValid(PHONE, "12345"));
		assertTrue(manager.isTokenValid(PHONE, "67890"));

		// Sent with -1000 as its third argument, the code is already expired and refused.
		manager.sendVerificationCode(PHONE, "24680", -1000L);
		assertFalse(manager.isTokenValid(PHONE, "24680"));
	}

	@Test
	public void templateModeSendsTheTokenWithTheTemplate() throws Exception {
		override("sms.remoteServiceApi.kaveNegar.useTemplate", "true");
		manager.sendVerificationCode(PHONE, "55555");
		String sms = sentMessage();
		assertTrue(sms, sms.contains("template: verify"));
		assertTrue(sms, sms.contains("token: 55555"));
	}

	@Test
	public void aRefusedSmsIsReportedAsSmsSendingProblem() throws Exception {
		override("sms.remoteServiceApi.kaveNegar.key", "");
		try {
			manager.sendVerificationCode(PHONE, "13579");
			fail("a message without API key was sent");
		} catch (SmsSendingProblemException expected) {
		}
	}

	/**
	 * addFirst gives this source precedence over the others and, given the same name, replaces an
	 * earlier override, so only one key can be overridden at a time.
	 */
	private static void override(String key, Object value) {
		((ConfigurableEnvironment) context.getEnvironment()).getPropertySources()
				.addFirst(new MapPropertySource("override", Collections.singletonMap(key, value)));
	}

	/**
	 * Relies on emptyOutbox having cleared the folder, so the single file is the message sent by
	 * this test.
	 */
	private static String sentMessage() throws Exception {
		File[] files = OUTBOX.listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
	}
}
