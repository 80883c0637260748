/*
 * STAND-IN (stubs/text-extraction), not the original product's class: the text of one page of a file. toString
 * gives the text itself, which is what 003_cm stores.
 */
package ir.galnemex.data_analysis.text_extraction.entity;

public class Page {

    private final String text;

    public Page(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
