/*
 * Answers the content-management part's questions about the signed-in user and about files. It
 * draws on Spring Security's current Authentication, whose name is the user's uid, and on settings
 * read through the Spring Environment under keys of the form user.<name>.<key>. File methods go to
 * AbstractFileMgr and wrap what it returns in CmFile. A temporary file is found by its hash code,
 * so keeping it needs no copy. Both fields are injected by Spring, so an instance made with new
 * has them null.
 */
package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.aspect.creditable.CmCredibilityContextInterface;
import ir.galnemex.commons.cm.aspect.private_tag.CmPrivateTagContextInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.logic.AbstractFileMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.FileNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * What the content-management part knows of the signed-in user and of files. A user's uid is the
 * user name; the names, secret level and credibility of a user are the settings
 * user.{name}.firstName, .lastName, .secretLevel and .credibility. Files are the stored files of
 * the file part; a temporary file is one uploaded through /files/upload, named by its hash code.
 * A user's private tags are kept in the container whose uid is the user name.
 */
public class CmUserContext implements CmContextInterface<CmFile>, CmCredibilityContextInterface,
		CmPrivateTagContextInterface {

	@Autowired
	private Environment environment;

	@Autowired
	private UserDetailsService userDetailsService;

	@Override
	public String getCurrentUserUsername() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication == null ? null : authentication.getName();
	}

	private String getCurrentUserSetting(String key) {
		// With nobody signed in, the name is null and the key reads, for example,
		// user.null.firstName; a setting that is absent gives null.
		return environment.getProperty("user." + getCurrentUserUsername() + "." + key);
	}

	@Override
	public String getUsernameByUid(String uid) throws EntityObjectNotFoundException {
		try {
			// The uid is the user name, so the lookup only confirms that the user exists and
			// returns the same name; an unknown one becomes EntityObjectNotFoundException.
			return userDetailsService.loadUserByUsername(uid).getUsername();
		} catch (UsernameNotFoundException e) {
			throw new EntityObjectNotFoundException(uid, "user");
		}
	}

	@Override
	public String getCurrentUserFirstName() {
		return getCurrentUserSetting("firstName");
	}

	@Override
	public String getCurrentUserLastName() {
		return getCurrentUserSetting("lastName");
	}

	@Override
	public Integer getCurrentUserSecretLevel() {
		String secretLevel = getCurrentUserSetting("secretLevel");
		// An absent setting counts as level 0 and a setting of "3" gives 3; text that is not a
		// whole number throws NumberFormatException.
		return secretLevel == null ? 0 : Integer.valueOf(secretLevel);
	}

	@Override
	public double getCurrentUserCredibility() {
		String credibility = getCurrentUserSetting("credibility");
		return credibility == null ? 0 : Double.parseDouble(credibility);
	}

	@Override
	public void checkAccessToContainer(String privateTag_container_uid) throws AccessDeniedException {
		// A container belongs to the user of the same name: container admin is open only to user
		// admin. With nobody signed in, the name is null and every container is refused.
		if (!privateTag_container_uid.equals(getCurrentUserUsername()))
			throw new AccessDeniedException("The private tags of '" + privateTag_container_uid + "' are not yours.");
	}

	@Override
	public CmFile createNewFileInstance() {
		return new CmFile(AbstractFileMgr.getInstance().getNewFileInstance());
	}

	@Override
	public CmFile getFileByHashCodeString(String hashCodeString) {
		AbstractFile file = AbstractFileMgr.getInstance().getByHashCodeString(hashCodeString);
		return file == null ? null : new CmFile(file);
	}

	@Override
	public CmFile persistTempFile(String tempFileId) throws UploadedFileNotFoundException {
		// An upload is already stored under its hash code, so keeping a temporary file only means
		// finding it; a hash with no file becomes UploadedFileNotFoundException.
		CmFile file = getFileByHashCodeString(tempFileId);
		if (file == null)
			throw new UploadedFileNotFoundException(tempFileId);
		return file;
	}

	private CmFile getTempFile(String tempFileId) throws FileNotFoundException {
		// Same lookup as persistTempFile, but it fails with the FileNotFoundException that the
		// size and name methods declare.
		CmFile file = getFileByHashCodeString(tempFileId);
		if (file == null)
			throw new FileNotFoundException(tempFileId);
		return file;
	}

	@Override
	public long getTempFileSize(String tempFileId) throws FileNotFoundException {
		return getTempFile(tempFileId).getSize();
	}

	@Override
	public String getTempFileName(String tempFileId) throws FileNotFoundException {
		return getTempFile(tempFileId).getName();
	}

	@Override
	public void addFile(CmFile file) {
		AbstractFileMgr.getInstance().add(file.getFile());
	}

}
