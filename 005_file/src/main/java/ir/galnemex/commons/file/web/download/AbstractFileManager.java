package ir.galnemex.commons.file.web.download;

import org.apache.commons.lang.StringUtils;

/**
 * Base for file managers; holds the servlet that owns this manager.
 */
public abstract class AbstractFileManager<File extends IFile> implements IFileManager<File> {
	private ManagedFileServlet owningServlet;

	@Override
	public void setOwningServlet(final ManagedFileServlet managedFileServlet) {
		owningServlet = managedFileServlet;
	}

	/**
	 * Null until setOwningServlet has been called.
	 */
	public ManagedFileServlet getOwningServlet() {
		return owningServlet;
	}

	/**
	 * Checks whether the given <code>String</code> is <code>null</code>,
	 * empty or consists only of whitespace.
	 * 
	 * @param s
	 *            the <code>String</code> to check (may be <code>null</code>)
	 * @return <code>true</code> if the <code>String</code> is blank
	 */
	protected static boolean isEmpty(final String s) {
		return StringUtils.isBlank(s);
	}
}
