package ir.galnemex.commons.file.web.upload;

import ir.galnemex.commons.file.api.dto.FileDTO;
import ir.galnemex.commons.file.model.AbstractFile;

/**
 * One stored upload, as answered in JSON: the new file's id, name, size and the hash by which it
 * is found again.
 */
public class UploadResultItemDto extends FileDTO {

	public UploadResultItemDto(AbstractFile file) {
		loadFrom(file);
	}
}
