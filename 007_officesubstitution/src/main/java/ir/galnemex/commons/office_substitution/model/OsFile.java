/*
 * Contract for an object that carries file content as a byte array.
 */
package ir.galnemex.commons.office_substitution.model;

public interface OsFile {
    public void setContent(byte[] content);

    public byte[] getContent();
}
