/*
 * Stand-in for the Kavenegar SMS SDK's client (com.kavenegar.sdk.KavenegarApi). SMS is an outside
 * paid service that is not reachable here, so this class sends nothing: each message is written
 * as one UTF-8 text file in the folder named by the system property "kavenegar.outbox.dir"
 * (default: <java.io.tmpdir>/kavenegar-outbox), where a person or a test can read it. Only the
 * members that the project calls are here.
 */
package com.kavenegar.sdk;

import com.kavenegar.sdk.excepctions.ApiException;
import com.kavenegar.sdk.excepctions.HttpException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class KavenegarApi {

	private static final String OUTBOX_DIR_PROPERTY = "kavenegar.outbox.dir";

	private final String apiKey;

	public KavenegarApi(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Records a plain text message from the sender line to the receptor.
	 */
	public void send(String sender, String receptor, String message) throws HttpException, ApiException {
		record(receptor, "sender: " + sender + "\nmessage: " + message + "\n");
	}

	/**
	 * Records a verification message built from a template kept by the service and a token.
	 */
	public void verifyLookup(String receptor, String token, String template) throws HttpException, ApiException {
		if (isBlank(template)) {
			throw new ApiException("template is required");
		}
		record(receptor, "template: " + template + "\ntoken: " + token + "\n");
	}

	/**
	 * As the service does, a missing API key or receptor is refused; a folder that cannot be
	 * written stands for the service being unreachable.
	 */
	private void record(String receptor, String body) throws HttpException, ApiException {
		if (isBlank(apiKey)) {
			throw new ApiException("API key is required");
		}
		if (isBlank(receptor)) {
			throw new ApiException("receptor is required");
		}
		File dir = new File(System.getProperty(OUTBOX_DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "kavenegar-outbox").getPath()));
		try {
			Files.createDirectories(dir.toPath());
			Path file = Files.createTempFile(dir.toPath(), "sms-" + System.currentTimeMillis() + "-", ".txt");
			String text = "Kavenegar stand-in: this SMS was not sent, only recorded here.\n"
					+ "receptor: " + receptor + "\n" + body;
			Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new HttpException("could not record the message in " + dir, e);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
