/*
 * Builds small .docx files in memory with POI, runs DocxModifier over them, and reopens the bytes
 * it writes in order to check text and pictures. Replacements are requested on a DocxModifier that
 * wraps an OsFile. After execute, that same OsFile holds the changed document. MemoryFile keeps
 * the content in a byte array, so the result can be read straight back.
 */
package ir.galnemex.commons.office_substitution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ir.galnemex.commons.office_substitution.model.OsFile;
import ir.galnemex.commons.office_substitution.util.DocxModifier;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.junit.Test;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;

/**
 * DocxModifier on .docx files that the tests build with POI.
 */
public class DocxModifierTest {

	/** The program's OsFile stand-in: content held in memory. */
	static class MemoryFile implements OsFile {
		/**
		 * The array itself is stored and returned, not copied.
		 */
		byte[] content;

		MemoryFile(byte[] content) {
			this.content = content;
		}

		@Override
		public void setContent(byte[] content) {
			this.content = content;
		}

		@Override
		public byte[] getContent() {
			return content;
		}
	}

	@Test
	public void replacesSplitWordsInBodyAndTableAndAPicture() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// A section, as every Word file has; docx4j sizes new pictures against its page.
		doc.getDocument().getBody().addNewSectPr();
		XWPFParagraph p = doc.createParagraph();
		// "{name}" split over three runs, as Word often stores it.
		p.createRun().setText("Dear ");
		p.createRun().setText("{na");
		p.createRun().setText("me");
		p.createRun().setText("}");
		p.createRun().setText(", welcome.");
		// setText on a table cell puts the placeholder in a table paragraph, so the replacement
		// must reach table cells as well as body paragraphs.
		doc.createTable(1, 1).getRow(0).getCell(0).setText("Signed: {name}");
		// The picture is placed at 40 by 20 points, a 2:1 frame around a 20 by 10 pixel PNG; the
		// replacement PNG below is 40 by 10 pixels, 4:1.
		doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png(20, 10)),
				XWPFDocument.PICTURE_TYPE_PNG, "logo.png", Units.toEMU(40), Units.toEMU(20));
		MemoryFile file = new MemoryFile(bytes(doc));

		DocxModifier modifier = new DocxModifier(file);
		modifier.replaceText("{name}", "Sara");
		byte[] newLogo = png(40, 10);
		// The picture is matched by the name it was given when inserted.
		modifier.replacePicture("logo.png", new MemoryFile(newLogo));
		// execute returns the same OsFile it was given, now holding the new bytes.
		assertSame(file, modifier.execute());

		XWPFDocument result = new XWPFDocument(new ByteArrayInputStream(file.getContent()));
		String text = new XWPFWordExtractor(result).getText();
		assertTrue(text, text.contains("Dear Sara, welcome."));
		assertTrue(text, text.contains("Signed: Sara"));
		assertFalse(text, text.contains("{name}"));

		// The picture sits in paragraph index 1, right after the text paragraph; the table does
		// not count among the document's paragraphs.
		XWPFPicture picture = result.getParagraphs().get(1).getRuns().get(0).getEmbeddedPictures().get(0);
		assertArrayEquals(newLogo, picture.getPictureData().getData());
		// The placeholder keeps its height; the width follows the new picture's 4:1 shape.
		CTPositiveSize2D ext = picture.getCTPicture().getSpPr().getXfrm().getExt();
		assertEquals(Units.toEMU(20), ext.getCy());
		// 20 points is 254,000 EMU, so the expected width is 1,016,000 EMU.
		assertEquals(4 * ext.getCy(), ext.getCx());
	}

	@Test
	public void mapKeysApplyInOrderSoLaterKeysSeeEarlierReplacements() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("{greeting}");
		MemoryFile file = new MemoryFile(bytes(doc));
		// LinkedHashMap keeps insertion order, so {greeting} is replaced first and the {name} it
		// brings in is then replaced by the second key.
		Map<String, String> words = new LinkedHashMap<>();
		words.put("{greeting}", "Hello {name}");
		words.put("{name}", "Reza");

		DocxModifier modifier = new DocxModifier(file);
		modifier.replaceText(words);
		modifier.execute();
		String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file.getContent()))).getText();
		assertEquals("Hello Reza", text.trim());
	}

	/**
	 * The timeout ends the test if replacement keeps finding {name} inside the value it has just
	 * inserted.
	 */
	@Test(timeout = 20000)
	public void placeholderStartingMidRunIsReplacedOnceEvenWhenItsValueHoldsIt() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFParagraph p = doc.createParagraph();
		// The placeholder starts in the middle of this run, after "Dear ", and ends in the next
		// run before "!".
		p.createRun().setText("Dear {na");
		p.createRun().setText("me}!");
		MemoryFile file = new MemoryFile(bytes(doc));

		DocxModifier modifier = new DocxModifier(file);
		modifier.replaceText("{name}", "{name} Jr");
		modifier.execute();
		String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file.getContent()))).getText();
		// The inserted "{name}" is replaced only once, and the text around it stays where it was.
		assertEquals("Dear {name} Jr!", text.trim());
	}

	private static byte[] bytes(XWPFDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serializes the POI document into the bytes a MemoryFile holds.
		doc.write(out);
		return out.toByteArray();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image: only its pixel size matters for the shape check.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
