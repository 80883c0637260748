package ir.galnemex.commons.util.os;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A collection of static methods for file systems related tasks.
 */
public class FSUtil {

	/**
	 * Creates all non-existent parent directories.
	 */
	public static synchronized void createDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * The argument must be relative to the given class.
	 * 
	 * @param resourceClassPathAddress
	 *            for example, use "/some/pkg/resource.properties" to address
	 *            "some.pkg.resource.properties" resource in the classpath
	 * 
	 * @see {@link Class#getResource(String)}
	 */
	public static String getFSAbsoluteAddressOfClassPathResource(Class<?> c,
			String resourceClassPathAddress) {
		URL resourceUrl = c.getResource(resourceClassPathAddress);
		if (!resourceUrl.getProtocol().equals("file"))
			throw new RuntimeException("protocol for the resource url "
					+ resourceUrl + " is not 'file'.");
		try {
			String path = resourceUrl.toURI().getPath();
			if (path.matches("/[A-Za-z]:.*"))
				path = path.substring(1); // remove initial '/' in windows
			return path;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The argument must be an absolute address in the classpath. The leading
	 * '/' is cared for - it is inserted if not present.
	 * 
	 * @param resourceAbsoluteClassPathAddress
	 *            for example, use "/some/pkg/resource.properties" to address
	 *            "some.pkg.resource.properties" resource in the classpath
	 * 
	 * @see {@link Class#getResource(String)}
	 */
	public static String getFSAbsoluteAddressOfClassPathResource(
			String resourceAbsoluteClassPathAddress) {
		if (!resourceAbsoluteClassPathAddress.startsWith("/"))
			resourceAbsoluteClassPathAddress = "/"
					+ resourceAbsoluteClassPathAddress;
		return getFSAbsoluteAddressOfClassPathResource(FSUtil.class,
				resourceAbsoluteClassPathAddress); // getting from THIS class
	}

}
