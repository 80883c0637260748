/*
 * Creates file-system content records and maps record ids onto storage folders under a base
 * directory. The base path comes from an application property whose key depends on the operating
 * system.
 */
package ir.galnemex.commons.file.model.logic;

import ir.galnemex.commons.file.model.FileContent_FileSystem;
import ir.galnemex.commons.file.model.base.BaseFileContent_FileSystemMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.os.FSUtil;
import ir.galnemex.commons.util.os.OSUtil;

import java.io.File;

public class FileContent_FileSystemMgr extends BaseFileContent_FileSystemMgr {
	@Override
	public FileContent_FileSystem createNew() {
		FileContent_FileSystem fcfs = new FileContent_FileSystem();
		// A new record starts with its edit counter at zero.
		fcfs.setEditCounter(0);
		return fcfs;
	}

	public static String getFSFilesBaseDirPath() {
		return ApplicationContextProvider
				.getProperty(OSUtil.isOperatingSystemWindows() ? "fileSystem_Files.baseDirPath.windows"
						: "fileSystem_Files.baseDirPath.unix");
	}

	@SuppressWarnings("boxing")
    public static File getFSFilesBaseDirById(long id) {
		// Ids are spread over folders by their last three digits: id 12345 goes to folder "345". A
		// negative id gives a negative remainder, such as "-5".
		String folder = "" + (id % 1000);
		File baseDir = new File(getFSFilesBaseDirPath(), folder);
		// The bucket folder is created on first use, so callers can write into it right away.
		if (!baseDir.exists()) {
			FSUtil.createDir(baseDir);
		}
		return baseDir;
	}

	public static File[] getAllFSFileBaseDirs() {
		// listFiles returns null when the base path is not a readable directory.
		return new File(getFSFilesBaseDirPath()).listFiles();
	}
}
