/*
 * STAND-IN (stubs/text-extraction), not the original ir.galnemex.data_analysis product, which is not served
 * anywhere reachable. Extracts the text of an uploaded file page by page: PDF through Apache PDFBox (one Page per
 * PDF page), DOCX through Apache POI (the whole document as one Page, as DOCX stores no pages), and .txt files as
 * one Page. Only the members that 003_cm's DocumentExtractorMgr calls are here.
 */
package ir.galnemex.data_analysis.text_extraction;

import ir.galnemex.data_analysis.text_extraction.entity.ExtractedObject;
import ir.galnemex.data_analysis.text_extraction.entity.Page;
import ir.galnemex.data_analysis.text_extraction.exception.FileTextDataExtractionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class FileTextDataExtractorService {

    private static final FileTextDataExtractorService INSTANCE = new FileTextDataExtractorService();

    public static FileTextDataExtractorService getInstance() {
        return INSTANCE;
    }

    /**
     * @param content  the file's bytes; read to the end, not closed
     * @param fileName the file's name; its extension chooses the reader (pdf, docx, txt)
     * @param charset  the charset of a text file; null means UTF-8
     */
    public ExtractedObject extractDataToObject(InputStream content, String fileName, String charset)
            throws FileTextDataExtractionException, IOException {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        List<Page> pages = new ArrayList<>();
        if (name.endsWith(".pdf")) {
            PDDocument document;
            try {
                document = PDDocument.load(content);
            } catch (IOException e) {
                throw new FileTextDataExtractionException("not a readable PDF file: " + fileName, e);
            }
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int i = 1; i <= document.getNumberOfPages(); i++) {
                    stripper.setStartPage(i);
                    stripper.setEndPage(i);
                    pages.add(new Page(stripper.getText(document)));
                }
            } finally {
                document.close();
            }
        } else if (name.endsWith(".docx")) {
            XWPFWordExtractor extractor;
            try {
                extractor = new XWPFWordExtractor(new XWPFDocument(content));
            } catch (IOException | RuntimeException e) {
                throw new FileTextDataExtractionException("not a readable DOCX file: " + fileName, e);
            }
            try {
                pages.add(new Page(extractor.getText()));
            } finally {
                extractor.close();
            }
        } else if (name.endsWith(".txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = content.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            pages.add(new Page(bytes.toString(charset == null ? "UTF-8" : charset)));
        } else {
            throw new FileTextDataExtractionException("no text extractor for file type of: " + fileName);
        }
        return new ExtractedObject(pages);
    }
}
