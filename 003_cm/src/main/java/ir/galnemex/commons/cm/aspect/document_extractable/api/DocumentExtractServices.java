/*
 * Declares an empty class with no fields or methods.
 */
package ir.galnemex.commons.cm.aspect.document_extractable.api;

public class DocumentExtractServices {
}
