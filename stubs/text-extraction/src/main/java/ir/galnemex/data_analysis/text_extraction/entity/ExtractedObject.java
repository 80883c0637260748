/*
 * STAND-IN (stubs/text-extraction), not the original product's class: the text extracted from one file, page by
 * page in the file's order.
 */
package ir.galnemex.data_analysis.text_extraction.entity;

import java.util.List;

public class ExtractedObject {

    private final List<Page> extractedBody;

    public ExtractedObject(List<Page> extractedBody) {
        this.extractedBody = extractedBody;
    }

    public List<Page> getExtractedBody() {
        return extractedBody;
    }
}
