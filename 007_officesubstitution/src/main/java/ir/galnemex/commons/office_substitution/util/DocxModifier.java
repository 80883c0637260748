/*
 * Edits a Word document held in an OsFile by replacing text and swapping pictures, working on a
 * private copy of its bytes. Each replaceText(String, String) call parses the current bytes with
 * Apache POI. It gathers paragraphs from headers, footers, the body and nested tables, rewrites
 * the matching runs and writes the result back into the copy. replacePicture instead loads the
 * same bytes with docx4j, finds drawings by their description and points them to one newly added
 * image. Edits stack on the copy in any order, and the OsFile sees them only when execute writes
 * the copy back.
 */
package ir.galnemex.commons.office_substitution.util;

import ir.galnemex.commons.office_substitution.model.OsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

public class DocxModifier {
	/**
	 * The OsFile passed to the constructor; its content is replaced only by execute.
	 */
	private OsFile officeFile;
	/**
	 * Working copy of the document bytes; every edit method reads it and, on success, replaces it
	 * with the newly written document.
	 */
	private byte[] officeWordFileBytes;

	/**
	 * Copies the content so that edits never touch the caller's array before execute; a null
	 * content throws NullPointerException at the length access.
	 */
	public DocxModifier(OsFile osFile) {
		super();
		this.officeFile = osFile;
		this.officeWordFileBytes = new byte[officeFile.getContent().length];
		System.arraycopy(officeFile.getContent(), 0, officeWordFileBytes, 0,
				officeFile.getContent().length);
	}

	/**
	 * Runs one full parse-and-write cycle per key, in the map's iteration order, so a later key
	 * can match an earlier replacement's output: with "a"->"b" processed before "b"->"c", the text
	 * "a" ends up as "c".
	 */
	public void replaceText(Map<String, String> wordsMap) throws IOException {
		for (String word : wordsMap.keySet()) {
			replaceText(word, wordsMap.get(word));
		}
	}

	/**
	 * An IOException from parsing or writing propagates before the working copy is reassigned, so
	 * the copy stays unchanged.
	 */
	public void replaceText(String oldWord, String newWord)
			throws FileNotFoundException, IOException {
		XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(
				officeWordFileBytes));
		List<XWPFParagraph> allParagraphs = getAllParagraphs(document);
		replaceText(allParagraphs, oldWord, newWord);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		document.write(outputStream);
		officeWordFileBytes = outputStream.toByteArray();
		outputStream.close();
	}

	/**
	 * Finds the word even when it is split across runs by growing a window of consecutive runs;
	 * index is the position of the window's first run. Trace with runs "He", "llo", " there" and
	 * word "Hello": "He" is hopeful but incomplete. "He"+"llo" contains the word, so runs 0 and 1
	 * merge into one run whose text becomes the replacement. " there" is then not hopeful and is
	 * dropped, which moves index to 2.
	 */
	private void replaceText(List<XWPFParagraph> paragraphs, String oldWord,
			String newWord) {
		for (XWPFParagraph p : paragraphs) {
			List<XWPFRun> tempList = new ArrayList<>();
			// Paragraphs whose joined text lacks the word are skipped without touching their runs.
			if (hasReplaceableItem(p.getText(), oldWord)) {
				List<XWPFRun> runList = p.getRuns();
				Iterator<XWPFRun> iter = runList.iterator();
				int index = 0;
				while (iter.hasNext()) {
					XWPFRun r = iter.next();
					tempList.add(r);
					// A window that could still grow into the word keeps collecting runs; only a
					// complete match triggers a merge.
					if (isHopeful(tempList, oldWord)) {
						if (isOk(tempList, oldWord)) {
							// Merging the window into a single run at index lets a plain string
							// replace work on text that spanned several runs.
							refragment(p, index, index + tempList.size());
							String replacedText = p.getRuns().get(index)
									.getText(0).replace(oldWord, newWord);
							p.getRuns().get(index).setText(replacedText, 0);
							index++;
							tempList.clear();
							// Scanning resumes after the merged run with a new iterator because the old
							// one no longer matches the shortened run list. String.replace changes every
							// occurrence in the merged run.
							iter = runList.iterator();
							for (int i = 0; i < index; i++)
								iter.next();
						}
					} else {
						// Drops runs from the front until the rest could still start the word,
						// advancing index once per dropped run so it keeps pointing at the
						// window's first run.
						while (!tempList.isEmpty()
								&& !isHopeful(tempList, oldWord)) {
							tempList.remove(0);
							index++;
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the first text slot of runs begin to end - 1, skipping nulls, then removes the first
	 * end - begin - 1 of them. The last run of the range slides into position begin and receives
	 * the joined text, so its formatting is what survives. For begin 0 and end 3, run 0 is removed
	 * twice (the original runs 0 and 1), and the original run 2 then holds all three texts.
	 */
	private void refragment(XWPFParagraph p, int begin, int end) {
		String text = "";
		for (int i = begin; i < end; i++)
			if (p.getRuns().get(i).getText(0) != null)
				text += p.getRuns().get(i).getText(0);
		for (int i = begin; i < end - 1; i++) {
			p.removeRun(begin);
		}
		p.getRuns().get(begin).setText(text, 0);
	}

	/**
	 * True when the joined window text already contains the word, is itself a substring of it, or
	 * ends with the start of it.
	 * An empty window is never hopeful.
	 */
	private boolean isHopeful(List<XWPFRun> list, String word) {
		if (list.size() == 0)
			return false;
		String str = "";
		for (XWPFRun run : list) {
			if (run.getText(0) == null)
				continue;
			str += run.getText(0);
		}
		if (str.contains(word) || word.contains(str))
			return true;
		// Checks each suffix that is shorter than both str and word as a possible start of word.
		// For str "say Hel" and word "Hello", i starts at 3, and the suffix "Hel" at i = 4
		// matches.
		for (int i = Math.max(1, str.length() - word.length() + 1); i < str.length(); i++)
			if (word.startsWith(str.substring(i)))
				return true;
		return false;
	}

	/**
	 * True only when the window's joined text holds the whole word.
	 */
	private boolean isOk(List<XWPFRun> list, String word) {
		String str = "";
		for (XWPFRun run : list) {
			if (run.getText(0) == null)
				continue;
			str += run.getText(0);
		}
		return (str.contains(word));
	}

	/**
	 * StringUtils.contains returns false when either argument is null, so paragraphs without text
	 * are skipped.
	 */
	private boolean hasReplaceableItem(String runText, String searachValue) {
		return StringUtils.contains(runText, searachValue);
	}

	/**
	 * Collects header paragraphs, then footer paragraphs, then top-level body paragraphs, then
	 * every paragraph inside body tables; replacements run in this order.
	 */
	private List<XWPFParagraph> getAllParagraphs(XWPFDocument document) {
		List<XWPFParagraph> allParagraphs = new ArrayList<>();
		List<XWPFHeaderFooter> headersAndFooters = new ArrayList<>();
		headersAndFooters.addAll(document.getHeaderList());
		headersAndFooters.addAll(document.getFooterList());

		for (XWPFHeaderFooter p : headersAndFooters) {
			allParagraphs.addAll(p.getParagraphs());
		}

		allParagraphs.addAll(document.getParagraphs());

		List<XWPFTable> tables = document.getTables();
		allParagraphs.addAll(getAllParagraphesInTables(tables));

		return allParagraphs;

	}

	/**
	 * Walks every cell of every row, adding the cell's paragraphs and then recursing into any
	 * tables nested in that cell, to any depth.
	 */
	private List<XWPFParagraph> getAllParagraphesInTables(List<XWPFTable> tables) {
		List<XWPFParagraph> allParagraphs = new ArrayList<>();
		for (XWPFTable table : tables) {
			List<XWPFTableRow> tableRows = table.getRows();
			for (XWPFTableRow xwpfTableRow : tableRows) {
				List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
				for (XWPFTableCell xwpfTableCell : tableCells) {
					allParagraphs.addAll(xwpfTableCell.getParagraphs());

					// inner tables
					List<XWPFTable> innerTables = xwpfTableCell.getTables();
					if (innerTables.size() > 0) {
						allParagraphs.addAll(getAllParagraphesInTables(innerTables));
					}

				}
			}
		}
		return allParagraphs;
	}

	/**
	 * Replaces every picture whose drawing description equals desc with the image in imageFile.
	 * The image is added to the package once, and every match points at it. Each match keeps its
	 * old height and gets a width that preserves the new image's aspect ratio. Any exception is
	 * printed and swallowed, and the working copy is reassigned only after a successful save, so a
	 * failure leaves it unchanged.
	 */
	public void replacePicture(String desc, OsFile imageFile) {
		Inline inline = null;
		try {
			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage
					.load(new ByteArrayInputStream(officeWordFileBytes));
			List<Object> imagesList = getAllImage(wordMLPackage);

			long y = 0;
			long x = 0;

			for (Object image : imagesList) {
				if (image instanceof Inline) {
					Inline inlineImage = (Inline) image;
					String query = inlineImage.getDocPr().getDescr();
					// Drawings without a description never match, since equals returns false for
					// null.
					if (desc.equals(query)) {
						// The new image part is created on the first match, so no part is added
						// when nothing matches.
						if (inline == null)
							inline = getNewInlineImage(wordMLPackage,
									imageFile.getContent(), "", "", 1, 0);
						y = inlineImage.getExtent().getCy();
						// The width scales the new image's native width by the old height over its
						// native height: a new image of 2000 by 1000 placed where the old height
						// was 500 gives x = 2000 * (500 / 1000) = 1000.
						x = (long) (inline.getExtent().getCx() * ((double) y / inline
								.getExtent().getCy()));

						String embed = inline.getGraphic().getGraphicData()
								.getPic().getBlipFill().getBlip().getEmbed();

						// Both the drawing extent and the picture's transform extent get the new
						// size, and the blip is pointed at the new image's relationship id.
						inlineImage.getExtent().setCy(y);
						inlineImage.getExtent().setCx(x);
						inlineImage.getGraphic().getGraphicData().getPic()
								.getSpPr().getXfrm().getExt().setCx(x);
						inlineImage.getGraphic().getGraphicData().getPic()
								.getSpPr().getXfrm().getExt().setCy(y);
						inlineImage.getGraphic().getGraphicData().getPic()
								.getBlipFill().getBlip().setEmbed(embed);
					}
				} else if (image instanceof Anchor) {
					Anchor anchorImage = (Anchor) image;
					String query = anchorImage.getDocPr().getDescr();
					// Applies the same resizing and pointing as the inline case to a floating
					// picture.
					if (desc.equals(query)) {
						if (inline == null)
							inline = getNewInlineImage(wordMLPackage,
									imageFile.getContent(), "", "", 1, 0);
						y = anchorImage.getExtent().getCy();
						x = (long) (inline.getExtent().getCx() * ((double) y / inline
								.getExtent().getCy()));

						String embed = inline.getGraphic().getGraphicData()
								.getPic().getBlipFill().getBlip().getEmbed();
						anchorImage.getExtent().setCx(x);
						anchorImage.getExtent().setCy(y);
						anchorImage.getGraphic().getGraphicData().getPic()
								.getSpPr().getXfrm().getExt().setCx(x);
						anchorImage.getGraphic().getGraphicData().getPic()
								.getSpPr().getXfrm().getExt().setCy(y);
						anchorImage.getGraphic().getGraphicData().getPic()
								.getBlipFill().getBlip().setEmbed(embed);
					}
				}
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			wordMLPackage.save(outputStream);
			officeWordFileBytes = outputStream.toByteArray();
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the working copy to the OsFile and returns that same instance; null is returned only
	 * if setContent throws.
	 */
	public OsFile execute() {
		try {
			officeFile.setContent(officeWordFileBytes);
			return officeFile;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Adds the bytes as a new image part of the package and builds an inline drawing that refers
	 * to it; replacePicture uses only its extent and relationship id.
	 */
	private Inline getNewInlineImage(WordprocessingMLPackage wordMLPackage,
			byte[] bytes, String filenameHint, String altText, int id1, int id2)
			throws Exception {

		BinaryPartAbstractImage imagePart = BinaryPartAbstractImage
				.createImagePart(wordMLPackage, bytes);
		Inline inline = imagePart.createImageInline(filenameHint, altText, id1,
				id2, false);
		return inline;
	}

	/**
	 * Gathers drawings from paragraphs in the main document part's content list, then from tables
	 * wrapped as JAXBElement in the body, walking those tables recursively. Only the main document
	 * part is scanned.
	 */
	private List<Object> getAllImage(WordprocessingMLPackage wordMLPackage)
			throws Docx4JException {
		List<Object> ancherOrInlineList = new ArrayList<>();
		MainDocumentPart mainDocumentPart = wordMLPackage.getMainDocumentPart();
		@SuppressWarnings("unchecked")
		List<Object> mainContents = mainDocumentPart.getContent();

		for (Object minorContent : mainContents) {
			if (minorContent instanceof P) {
				P p = (P) minorContent;
				ancherOrInlineList.addAll(getAnchorOrInlineList(p));
			}
		}

		Document document = mainDocumentPart.getContents();

		Body body = document.getBody();
		@SuppressWarnings("unchecked")
		List<Object> children = body.getContent();

		for (Object obj : children) {
			if (obj instanceof javax.xml.bind.JAXBElement<?>) {
				javax.xml.bind.JAXBElement<?> element = (javax.xml.bind.JAXBElement<?>) obj;
				if (element.getDeclaredType().equals(Tbl.class)) {
					Tbl tbl = (Tbl) element.getValue();

					ancherOrInlineList.addAll(getAnchorOrInlineFromTable(tbl));
				}
			}

		}

		return ancherOrInlineList;
	}

	/**
	 * Walks rows, then cells, collecting drawings from each cell paragraph and recursing into
	 * tables nested in a cell.
	 */
	private List<Object> getAnchorOrInlineFromTable(Tbl tbl) {
		List<Object> ancherOrInlineList = new ArrayList<Object>();

		for (Object content1 : tbl.getContent()) {
			if (content1 instanceof Tr) {
				Tr tr = (Tr) content1;
				for (Object content2 : tr.getContent()) {
					javax.xml.bind.JAXBElement<?> element2 = (javax.xml.bind.JAXBElement<?>) content2;
					if (element2.getDeclaredType().equals(Tc.class)) {
						Tc tc = (Tc) element2.getValue();
						for (Object content3 : tc.getContent()) {
							if (content3 instanceof P) {
								P p = (P) content3;
								ancherOrInlineList
										.addAll(getAnchorOrInlineList(p));
							} else if (content3 instanceof javax.xml.bind.JAXBElement<?>) {
								javax.xml.bind.JAXBElement<?> element3 = (javax.xml.bind.JAXBElement<?>) content3;
								if (element3.getDeclaredType().equals(Tbl.class)) {
									Tbl tbl2 = (Tbl) element3.getValue();
									ancherOrInlineList
											.addAll(getAnchorOrInlineFromTable(tbl2));
								}
							}
						}
					}
				}
			}
		}

		return ancherOrInlineList;
	}

	@SuppressWarnings("unchecked")
	private List<Object> getAnchorOrInlineList(P p) {
		List<Object> ancherOrInlineList = new ArrayList<>();
		for (Object content1 : p.getContent()) {
			if (content1 instanceof R) {
				R r = (R) content1;
				for (Object content2 : r.getContent()) {
					if (content2 instanceof javax.xml.bind.JAXBElement) {
						javax.xml.bind.JAXBElement<?> element = (javax.xml.bind.JAXBElement<?>) content2;
						if (element.getValue() instanceof Drawing) {
							Drawing drawing = (Drawing) element.getValue();
							Iterator<Object> objIter = drawing
									.getAnchorOrInline().iterator();
							while (objIter.hasNext()) {
								Object obj = objIter.next();
								if (obj instanceof Anchor
										|| obj instanceof Inline)
									ancherOrInlineList.add(obj);
							}
						}
					}
				}
			}
		}
		return ancherOrInlineList;
	}

}
