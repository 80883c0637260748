/*
 * Exercises the file module against the database configured by the test Spring context, which is
 * created once for the class and destroyed after it. Files are added through FileCli or
 * NativeFileMgr and read back through AbstractFileMgr, by hash code string or by id. Content is
 * checked both through the API and as the raw bytes on disk. Download lookup runs on FileManager
 * and ResourceFileManager with requests built by java.lang.reflect.Proxy, so a manager that calls
 * any other request method fails the test.
 */
package ir.galnemex.commons.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import ir.galnemex.commons.file.cli.FileCli;
import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.FileContent_FileSystem;
import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.logic.AbstractFileMgr;
import ir.galnemex.commons.file.model.logic.FileContent_FileSystemMgr;
import ir.galnemex.commons.file.model.logic.NativeFileMgr;
import ir.galnemex.commons.file.model.web.FileManager;
import ir.galnemex.commons.file.web.download.FileNotAvailableException;
import ir.galnemex.commons.file.web.download.ResourceFileManager;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file part on PostgreSQL (127.0.0.1:5432, database test), with the part's Spring file as the
 * program imports it.
 */
public class FileTest {

	/**
	 * Shared content for every test; its length is the size expected for a stored file.
	 */
	private static final byte[] TEXT = "hello, files".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void start() {
		ApplicationContextProvider.getApplicationContext("classpath:file-test-context.xml",
				new ApplicationContextInitializer_Config());
	}

	@AfterClass
	public static void stop() {
		ApplicationContextProvider.destroyTheApplicationContext();
	}

	@Test
	public void fileIsStoredAndReadBack() throws Exception {
		AbstractFile stored = FileCli.addFile("text/plain", "hello.txt", TEXT);
		// Storing the file assigns it an id.
		assertNotNull(stored.getId());

		// Lookup by the hash code string must return the same file's name, type and size.
		AbstractFile read = AbstractFileMgr.getInstance().getByHashCodeString(stored.getHashCodeString());
		assertEquals("hello.txt", read.getName());
		assertEquals("text/plain", read.getContentType());
		assertEquals(TEXT.length, read.getSize());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileCli.writeFile(read, out);
		assertArrayEquals(TEXT, out.toByteArray());

		// On disk the bytes are kept xor-ed with pattern.bin, not as given.
		FileContent_FileSystem content = (FileContent_FileSystem) ((NativeFile) read).getFileContent();
		// The disk path is the base directory for the content id joined with the content's fsName.
		File onDisk = new File(FileContent_FileSystemMgr.getFSFilesBaseDirById(content.getId()), content.getFsName());
		byte[] diskBytes = FileUtils.readFileToByteArray(onDisk);
		// ISO-8859-1 maps each byte to exactly one char, so the search runs over the raw bytes
		// without any decoding errors.
		assertFalse(new String(diskBytes, StandardCharsets.ISO_8859_1).contains("hello"));
		// decryptData turns the disk bytes back into exactly the bytes that were given.
		assertArrayEquals(TEXT, FileContent_FileSystem.decryptData(diskBytes));
	}

	@Test
	public void newContentReplacesTheOldAndKeepsTheHash() throws Exception {
		NativeFile file = (NativeFile) NativeFileMgr.getInstance().addFile("text/plain", "v.txt", TEXT);
		String hash = file.getHashCodeString();
		byte[] second = "second version".getBytes(StandardCharsets.UTF_8);
		file.setContent(second);
		// setContent followed by update replaces the bytes of the existing file.
		AbstractFileMgr.getInstance().update(file);

		NativeFile read = NativeFileMgr.getInstance().get(file.getId());
		// After the update the hash is unchanged, so it stays bound to the file rather than to its
		// content.
		assertEquals(hash, read.getHashCodeString());
		assertEquals(second.length, read.getSize());
		assertArrayEquals(second, read.getContent());
	}

	@Test
	public void downloadNeedsTheFileCodeEvenWithItsId() throws Exception {
		AbstractFile stored = FileCli.addFile("text/plain", "secret.txt", TEXT);
		// FileManager is created directly here, not taken from the context.
		FileManager fm = new FileManager();
		String id = String.valueOf(stored.getId()), code = stored.getHashCodeString();

		assertEquals(stored.getId(), fm.getFile(request("fid", id, "fcode", code)).getId());
		assertEquals(stored.getId(), fm.getFile(request("fcode", code)).getId());
		// An id alone is refused with 404 even when the file exists, while a code alone is enough.
		assertNotFound(fm, request("fid", id));
		// A well-formed code of another file, and a malformed code, are both refused.
		String other = FileCli.addFile("text/plain", "other.txt", TEXT).getHashCodeString();
		// When an id is given, the code must belong to that same id.
		assertNotFound(fm, request("fid", id, "fcode", other));
		assertNotFound(fm, request("fid", id, "fcode", "NOT-A-CODE"));
	}

	@Test
	public void resourceFilesStayInsideTheBaseDirectory() throws Exception {
		File base = new File("target/resource-base");
		FileUtils.writeStringToFile(new File(base, "a b.txt"), "a", StandardCharsets.UTF_8);
		// This file sits one directory above the base, where a path with ".." would lead.
		FileUtils.writeStringToFile(new File("target/outside.txt"), "o", StandardCharsets.UTF_8);
		ResourceFileManager rfm = new ResourceFileManager(base.getAbsolutePath());

		// %20 in the path info must be decoded to a space before the file is looked up.
		assertEquals("a b.txt", rfm.getFile(pathRequest("/a%20b.txt")).getName());
		try {
			// Climbing out of the base with ".." must end in 404, not in the outside file.
			rfm.getFile(pathRequest("/../outside.txt"));
			fail("a file outside the base directory was served");
		} catch (FileNotAvailableException e) {
			assertEquals(404, e.getErrorCode());
		}
	}

	private static void assertNotFound(FileManager fm, HttpServletRequest request) {
		try {
			fm.getFile(request);
			fail("the file was served");
		} catch (FileNotAvailableException e) {
			assertEquals(404, e.getErrorCode());
		}
	}

	/** A request that answers only getParameter (pairs of name and value) and getPathInfo. */
	private static HttpServletRequest request(String... nameValues) {
		Map<String, String> params = new HashMap<>();
		// Names and values are read two at a time, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		return fakeRequest(params, null);
	}

	private static HttpServletRequest pathRequest(String pathInfo) {
		return fakeRequest(new HashMap<String, String>(), pathInfo);
	}

	private static HttpServletRequest fakeRequest(Map<String, String> params, String pathInfo) {
		return (HttpServletRequest) Proxy.newProxyInstance(FileTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameter"))
						return params.get(args[0]);
					if (method.getName().equals("getPathInfo"))
						return pathInfo;
					// Any other request method throws, so a manager that needs more of the request
					// fails the test visibly.
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
