/*
 * Flattens a file entity into a read-only transfer object holding id, name, hash code string and
 * size, which Jackson reads through the annotated getters. The nested context supplies empty
 * instances, and loadFrom then fills them from the entity.
 */
package ir.galnemex.commons.file.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.LoaderDTO;
import ir.galnemex.commons.api.search.field.AbstractFieldInfoContext;
import ir.galnemex.commons.file.model.AbstractFile;

public class FileDTO implements LoaderDTO<AbstractFile> {

    private long id;
    private String name;
    private String hash;
    private long size;

    /**
     * The search field machinery calls this factory; the DTO it returns stays zeros and nulls
     * until loadFrom runs.
     */
    public static class FieldInfoContext extends AbstractFieldInfoContext<FileDTO> {

        @Override
        public FileDTO createDto() {
            return new FileDTO();
        }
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

    @Override
    public void loadFrom(AbstractFile abstractFile) {
        id = abstractFile.getId();
        name = abstractFile.getName();
        hash = abstractFile.getHashCodeString();
        size = abstractFile.getSize();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("{")
                .append("id: ").append(getId()).append(", ")
                .append("name: ").append(getName()).append(", ")
                .append("hash: ").append(getHash()).append(", ")
                .append("size: ").append(getSize()).append("}");
        return sb.toString();
    }

}
