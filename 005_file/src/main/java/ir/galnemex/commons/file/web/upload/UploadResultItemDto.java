package ir.galnemex.commons.file.web.upload;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.file.model.AbstractFile;

/**
 * One stored upload, as answered in JSON: the new file's id, name, size and the hash by which it
 * is found again.
 */
public class UploadResultItemDto {

    private long id;
    private String name;
    private String hash;
    private long size;

    public UploadResultItemDto(AbstractFile file) {
        id = file.getId();
        name = file.getName();
        hash = file.getHashCodeString();
        size = file.getSize();
    }

    @JsonProperty
    public long getId() {
        return id;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getHash() {
        return hash;
    }

    @JsonProperty
    public long getSize() {
        return size;
    }
}
