package ir.galnemex.commons.cm.aspect.document.model;

import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;

/**
 * One document value of an entity instance, with the same fields as an attachment. "hash" holds the
 * temporary upload reference on input and the stored file's hash string once saved; file name and
 * download link are filled in on output.
 */
public class DocumentData extends AttachmentData {
}
