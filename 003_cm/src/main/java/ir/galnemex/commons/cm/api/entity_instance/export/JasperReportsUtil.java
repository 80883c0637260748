/*
 * Builds JasperReports documents through DynamicJasper in two layouts and writes them to a temp
 * file via a supplied exporter. The first lays out one entity instance as label/value pairs, two
 * per row, grouped under its schema's view group headings, with embedded images. The second is a
 * topic-tree table with one count column per entity type and one row per topic. Each public export
 * method makes sure the temp folder exists, names a file from a generated hash, points a PDF,
 * DOCX, HTML or XLSX exporter at it, and delegates to a private builder. That builder fills a
 * map-backed data source, generates the JasperPrint and runs the exporter.
 */
package ir.galnemex.commons.cm.api.entity_instance.export;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilder;
import ar.com.fdvs.dj.domain.builders.DynamicReportBuilder;
import ar.com.fdvs.dj.domain.builders.GroupBuilder;
import ar.com.fdvs.dj.domain.builders.StyleBuilder;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.Font;
import ar.com.fdvs.dj.domain.constants.GroupLayout;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.Rotation;
import ar.com.fdvs.dj.domain.constants.Stretching;
import ar.com.fdvs.dj.domain.constants.Transparency;
import ar.com.fdvs.dj.domain.constants.VerticalAlign;
import ar.com.fdvs.dj.domain.entities.DJGroup;
import ar.com.fdvs.dj.domain.entities.columns.PropertyColumn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.api.entity_instance.exception.ReportBuildingException;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.dao.EntityInstanceDAO_TopicRelated;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.schema.ViewGroupInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class JasperReportsUtil {

	/**
	 * Renders one entity instance through the given exporter, which must already carry its output
	 * file name. The schema's view groups decide the section order, and each member field becomes
	 * a "label:  value" cell. Jasper failures are wrapped in ReportBuildingException, and any
	 * temporary image files are removed whatever the outcome.
	 */
	private static void exportEntityByUid(String entityKey, String uid, JRExporter exporter, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException, EntityTypeNotFoundException, AccessDeniedException {
		EntityType entityType = EntityTypeMgr.getInstance().getExistingByKey(entityKey);
		List<ViewGroupInfo> viewGroups = entityType.getProcessedEntitySchema().getViewGroups();
		// Collects every image file written to disk while the report is built, so the finally
		// block can delete them after the export has read them.
		List<File> tempImages = new ArrayList<>();
		CmContextInterface<?> cmContext = (CmContextInterface<?>) ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(CmContextInterface.class);
		try {
			// Identity-H encoding with an embedded font lets the PDF exporter draw glyphs outside
			// the basic Latin range, which the right-to-left marks and labels below rely on.
			Font font = new Font();
			font.setFontName("DejaVu Sans");
			font.setPdfFontName("DejaVu Sans");
			font.setPdfFontEncoding("Identity-H");
			font.setPdfFontEmbedded(true);
			Style style = new StyleBuilder(false).setFont(font).setHorizontalAlign(HorizontalAlign.RIGHT)
					.setVerticalAlign(VerticalAlign.MIDDLE).setName("parentStyle").build();
			style.setBorderBottom(Border.THIN());
			style.setBlankWhenNull(true);
			Style oddRowStyle = new Style();
			oddRowStyle.setBorder(Border.NO_BORDER());
			oddRowStyle.setBackgroundColor(Color.LIGHT_GRAY);
			oddRowStyle.setTransparency(Transparency.OPAQUE);
			Style viewGroupStyle = new Style();
			Font viewGroupFont = new Font();
			viewGroupFont.setFontName("DejaVu Sans");
			viewGroupFont.setPdfFontName("DejaVu Sans");
			viewGroupFont.setPdfFontEncoding("Identity-H");
			viewGroupFont.setPdfFontEmbedded(true);
			viewGroupFont.setBold(true);
			viewGroupFont.setFontSize(12);
			viewGroupStyle.setFont(viewGroupFont);
			viewGroupStyle.setBlankWhenNull(true);
			viewGroupStyle.setHorizontalAlign(HorizontalAlign.CENTER);
			DynamicReportBuilder dynamicReportBuilder = new DynamicReportBuilder();
			// One right-aligned, bottom-bordered style serves all four default style slots of the
			// builder.
			dynamicReportBuilder.setDefaultStyles(style, style, style, style);
			dynamicReportBuilder.setUseFullPageWidth(true);
			// The deleted-entities flag goes straight into the lookup, so a deleted instance can
			// only be exported when the caller allows it.
			EntityInstance entityInstance = EntityInstanceMgrProvider.getMgr(entityKey).getByUid_Enriched(uid, hasAccessToDeletedEntities);
			ObjectNode entityData = entityInstance.getData();
			// The column bound to "value2" is added first, so the first field of each pair, stored
			// as "value1", ends up in the second column.
			ColumnBuilder columnBuilderValue1 = ColumnBuilder.getNew();
			columnBuilderValue1.setColumnProperty("value2", String.class.getName());
			dynamicReportBuilder.addColumn(columnBuilderValue1.build());
			ColumnBuilder columnBuilderValue2 = ColumnBuilder.getNew();
			columnBuilderValue2.setColumnProperty("value1", String.class.getName());
			dynamicReportBuilder.addColumn(columnBuilderValue2.build());
			// The same column builder is built twice, once as the grouping criterion and once as a
			// visible column, so rows are grouped by their "viewGroup" entry and the heading text
			// is also shown in the row.
			ColumnBuilder viewGroupCol = ColumnBuilder.getNew();
			viewGroupCol.setColumnProperty("viewGroup", String.class.getName());
			viewGroupCol.setStyle(viewGroupStyle);
			viewGroupCol.setWidth(38);
			GroupBuilder gb1 = new GroupBuilder();
			DJGroup g1 = gb1.setCriteriaColumn((PropertyColumn) viewGroupCol.build()).setGroupLayout(GroupLayout.EMPTY).build();
			dynamicReportBuilder.addColumn(viewGroupCol.build());
			dynamicReportBuilder.addGroup(g1);
			// Each map is one report row whose keys match the column properties "value1", "value2"
			// or "viewGroup"; missing keys print blank because the styles set blank-when-null.
			Collection<Map<String, ?>> dataMap = new ArrayList<>();
			Style footerStyle = new StyleBuilder(true).setFont(font).setTextColor(Color.LIGHT_GRAY).build();
			dynamicReportBuilder.addAutoText(uid, (byte) 0, (byte) 1, 400, footerStyle);
			// First and last names are joined with no separator between them.
			String user = cmContext.getCurrentUserFirstName() + cmContext.getCurrentUserLastName();
			String currentDate = (new SimpleDateFormat("MM/dd/yyyy")).format(new Date());
			dynamicReportBuilder.addAutoText(user + " " + currentDate, (byte) 0, (byte) 3, 400, footerStyle);
			for (ViewGroupInfo viewGroup : viewGroups) {
				// pad with an empty row so each view group starts on an even row
				if (dataMap.size() % 2 == 1) {
					Map<String, String> emptyMap = new HashMap<String, String>();
					dataMap.add(emptyMap);
				}
				Map<String, String> fieldMap = new HashMap<String, String>();
				// A view group heading gets a row of its own, and the two leading newlines push
				// its text down inside that cell.
				fieldMap.put("viewGroup", "\n\n" + viewGroup.getName());
				dataMap.add(fieldMap);
				List<String> members = viewGroup.getMembers();
				// fields are laid out two per row, as "value1" and "value2"
				int num = 1;
				for (String field : members) {
					if (num == 1) {
						fieldMap = new HashMap<String, String>();
					}
					PropertyInfo propertyInfo = entityType.getProcessedEntitySchema().getProperties().get(field);
					// Skipped fields leave num unchanged, so the next usable field takes the free
					// slot. If num is 1, the fresh map made above is replaced on the next pass and
					// never added.
					if (propertyInfo == null || "attachment".equals(propertyInfo.getType())) {
						continue;
					}
					// A file field yields output only as an image banner, and only when it uses
					// the imageSelector widget and has a stored "hash". Any other file field is
					// dropped and uses no value slot.
					if ("file".equals(propertyInfo.getType())) {
						if (propertyInfo.getWidget() != null && propertyInfo.getWidget().equals("imageSelector")
								&& entityData.get(field) != null && entityData.get(field).get("hash") != null) {
							String hashCode = entityData.get(field).get("hash").asText();
							try (InputStream is = cmContext.getFileByHashCodeString(hashCode).getBinaryStream()) {
								String hash = HashCodeGenerator.getInstance().next();
								// The folder property is joined to the hash with no separator, so
								// its value must end with one for the file to land inside that
								// folder.
								String pic = ApplicationContextProvider.getProperty("tempFilesFolder") + hash;
								File picFile = new File(pic);
								// The file is registered for cleanup before it is written, so a
								// failure partway through still gets it deleted in the finally
								// block.
								tempImages.add(picFile);
								picFile.createNewFile();
								FileUtils.copyInputStreamToFile(is, picFile);
								// ImageIO returns null for content it can't decode; such files get
								// no banner but are still deleted afterwards.
								BufferedImage image = ImageIO.read(picFile);
								if (image != null) {
									// scale the longer side to 150
									double resizer = 150. / Math.max(image.getHeight(), image.getWidth());
									dynamicReportBuilder.addImageBanner(pic, (int) (resizer * image.getWidth()), (int) (resizer * image.getHeight()),
											(byte) 2);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					// A field with no stored value still prints its label followed by the two
					// spaces, so the layout keeps the same cells.
					if (entityData.get(field) != null) {
						fieldMap.put("value" + num, '\u200f' + propertyInfo.getLabel() + ":" + "  " + getCorrectFormatOfField(entityInstance, field, propertyInfo));
					} else {
						fieldMap.put("value" + num, '\u200f' + propertyInfo.getLabel() + ":" + "  ");
					}
					if (num == 2) {
						dataMap.add(fieldMap);
						num = 0;
					}
					num++;
				}
				// num is still 2 only when the last row got value1 but no value2; that half-filled
				// row would otherwise be lost. A view group with no usable members adds only its
				// heading row.
				if (num == 2) {
					dataMap.add(fieldMap);
				}
			}
			JRDataSource dataSource = new JRMapCollectionDataSource(dataMap);
			DynamicReport dynamicReport = dynamicReportBuilder.build();
			// The data source is consumed here, so every row has to be in dataMap before this
			// call.
			JasperPrint jasperPrint = DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), dataSource, new HashMap<String, Object>());
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.exportReport();
		} catch (JRException e) {
			throw new ReportBuildingException(e);
		} finally {
			// Runs after exportReport or after any exception, so images are kept exactly as long
			// as the report can still read them.
			for (File tempImage : tempImages) {
				FileUtils.deleteQuietly(tempImage);
			}
		}
	}

	/**
	 * Returns the printable form of one field; an array value becomes one line per element, each
	 * formatted by getCorrectFormat.
	 */
	public static String getCorrectFormatOfField(EntityInstance entityInstance, String field, PropertyInfo propertyInfo) {
		JsonNode fieldNode = entityInstance.get(field);
		if (fieldNode.isArray()) {
			String result = "";
			for (JsonNode node : fieldNode) {
				String res = getCorrectFormat(node, propertyInfo, entityInstance);
				// While the result is still blank, each new piece replaces it instead of being
				// appended, so leading blank elements leave no empty lines: ["", "x"] gives "x",
				// while ["a", "", "b"] gives "a\n\nb". An empty array gives "".
				if (StringUtils.isBlank(result))
					result = res;
				else {
					result += "\n" + res;
				}
			}
			return result;
		}
		return getCorrectFormat(fieldNode, propertyInfo, entityInstance);
	}

	/**
	 * Picks the field-type handler for the property and asks it for a printable string of this
	 * single value, wrapped with its property and owning instance.
	 */
	public static String getCorrectFormat(JsonNode fieldNode, PropertyInfo propertyInfo, EntityInstance entityInstance) {
		return FieldTypeHandlerManager.getInstance().getHandler(propertyInfo)
				.getPrintableString(new SinglePropertyInstance(propertyInfo, fieldNode, entityInstance));
	}

	/**
	 * Writes the entity report as PDF and returns the path of the file it produced; the three
	 * methods that follow differ only in exporter class and file extension.
	 */
	public static String exportEntityToPdf(String entityKey, String uid, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		// mkdirs makes sure the temp folder exists before the exporter tries to write into it.
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		// The hash keeps concurrent exports from sharing a file name; the caller receives the full
		// path and is left to deal with the file.
		String pdfFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".pdf";
		JRExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, pdfFile);
		exportEntityByUid(entityKey, uid, exporter, hasAccessToDeletedEntities);
		return pdfFile;
	}

	/**
	 * Same flow as the PDF variant, producing a .docx file.
	 */
	public static String exportEntityToDocx(String entityKey, String uid, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String docxFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".docx";
		JRExporter exporter = new JRDocxExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, docxFile);
		exportEntityByUid(entityKey, uid, exporter, hasAccessToDeletedEntities);
		return docxFile;
	}

	/**
	 * Same flow as the PDF variant, producing an .html file.
	 */
	public static String exportEntityToHtml(String entityKey, String uid, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String htmlFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".html";
		JRExporter exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, htmlFile);
		exportEntityByUid(entityKey, uid, exporter, hasAccessToDeletedEntities);
		return htmlFile;
	}

	/**
	 * Same flow as the PDF variant, producing an .xlsx file.
	 */
	public static String exportEntityToXlsx(String entityKey, String uid, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String xlsxFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".xlsx";
		JRExporter exporter = new JRXlsxExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, xlsxFile);
		exportEntityByUid(entityKey, uid, exporter, hasAccessToDeletedEntities);
		return xlsxFile;
	}

	/**
	 * Renders a table with one row per topic under rootTopic, found breadth-first, and one count
	 * column per entity type. In aggregated mode each cell counts entities in the topic and its
	 * children; otherwise only entities tagged with that exact topic. Each topic runs one count
	 * query per entity type.
	 */
	private static void exportNormalTreeReport(JRExporter exporter, boolean aggregated, Topic rootTopic, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException {
		CmContextInterface<?> cmContext = (CmContextInterface<?>) ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(CmContextInterface.class);
		try {
			Font font = new Font();
			font.setFontName("DejaVu Sans");
			font.setPdfFontName("DejaVu Sans");
			font.setPdfFontEncoding("Identity-H");
			font.setPdfFontEmbedded(true);
			Style style = new StyleBuilder(false).setFont(font).setHorizontalAlign(HorizontalAlign.CENTER).setVerticalAlign(VerticalAlign.MIDDLE)
					.setName("parentStyle").setBorder(Border.THIN()).build();
			// Column headers are rotated and allowed to stretch, and the header height of 150
			// gives the vertical entity type names room to fit.
			Style columnHeaderStyle = new StyleBuilder(false).setFont(font).setHorizontalAlign(HorizontalAlign.CENTER)
					.setVerticalAlign(VerticalAlign.MIDDLE).setName("columnHeaderStyle").setRotation(Rotation.LEFT)
					.setStretchWithOverflow(true).setStretching(Stretching.RELATIVE_TO_TALLEST_OBJECT).build();
			DynamicReportBuilder dynamicReportBuilder = new DynamicReportBuilder();
			dynamicReportBuilder.setDefaultStyles(style, style, columnHeaderStyle, style);
			dynamicReportBuilder.setUseFullPageWidth(true);
			dynamicReportBuilder.setHeaderHeight(150);
			List<EntityType> entityTypes = EntityTypeMgr.getInstance().list();
			// Each entity type gives a narrow column whose title and data key are both the type's
			// name, so row maps must use that same name as key.
			for (int i = 0; i < entityTypes.size(); i++) {
				ColumnBuilder column = ColumnBuilder.getNew();
				column.setTitle(entityTypes.get(i).getName());
				column.setColumnProperty(entityTypes.get(i).getName(), String.class.getName());
				column.setWidth(3);
				dynamicReportBuilder.addColumn(column.build());
			}
			// The topic path column is added after all the count columns, so it comes last.
			ColumnBuilder column = ColumnBuilder.getNew();
			column.setColumnProperty("topicName", String.class.getName());
			Style topicsStyle = new StyleBuilder(false).setFont(font).setHorizontalAlign(HorizontalAlign.RIGHT).setVerticalAlign(VerticalAlign.MIDDLE)
					.setName("topicsStyle").build();
			column.setStyle(topicsStyle);
			dynamicReportBuilder.addColumn(column.build());
			// Only the user-and-date footer is added here; unlike the entity report there is no
			// uid footer.
			Style footerStyle = new StyleBuilder(true).setFont(font).setTextColor(Color.LIGHT_GRAY).build();
			String user = cmContext.getCurrentUserFirstName() + cmContext.getCurrentUserLastName();
			String currentDate = (new SimpleDateFormat("MM/dd/yyyy")).format(new Date());
			dynamicReportBuilder.addAutoText(user + " " + currentDate, (byte) 0, (byte) 3, 400, footerStyle);
			DynamicReport dynamicReport = dynamicReportBuilder.build();
			// breadth-first walk over the topic tree
			LinkedList<Topic> topicsToAdd = new LinkedList<Topic>();
			topicsToAdd.add(rootTopic);
			List<Topic> topics = new ArrayList<Topic>();
			// Order of output is root first, then each level of visible children in turn; each
			// polled topic's children are queued before it is recorded.
			while (!topicsToAdd.isEmpty()) {
				Topic topicToAdd = topicsToAdd.pollFirst();
				topicsToAdd.addAll(topicToAdd.getVisibleCreatedChildren());
				topics.add(topicToAdd);
			}
			Collection<Map<String, ?>> dataMap = new ArrayList<Map<String, ?>>();
			for (int i = 0; i < topics.size(); i++) {
				Topic topic = topics.get(i);
				Map<String, String> fieldMap = new HashMap<String, String>();
				List<String> ancestorsDisplayStrings = topic.getAncestorsDisplayStrings();
				String displayString = '\u200f' + "";
				for (int j = 0; j < ancestorsDisplayStrings.size(); j++) {
					String s = ancestorsDisplayStrings.get(j);
					if (j == ancestorsDisplayStrings.size() - 1) {
						displayString += s;
					} else {
						displayString += s + " " + '\u2190' + " ";
					}
				}
				fieldMap.put("topicName", displayString);
				for (int j = 0; j < entityTypes.size(); j++) {
					EntityType entityType = entityTypes.get(j);
					// Both branches give the count as a string because the count columns are
					// declared as String.
					if (aggregated) {
						String num = String.valueOf(EntityInstanceDAO_TopicRelated.getInstance().countEntitiesWithTopicAndChildren(entityType, topic.getExtuid(),
								hasAccessToDeletedEntities));
						fieldMap.put(entityType.getName(), num);
					} else {
						String num = String.valueOf(EntityInstanceDAO_TopicRelated.getInstance().countByTopic(entityType, topic.getExtuid(),
								hasAccessToDeletedEntities));
						fieldMap.put(entityType.getName(), num);
					}
				}
				dataMap.add(fieldMap);
			}
			JRDataSource dataSource = new JRMapCollectionDataSource(dataMap);
			JasperPrint jasperPrint = DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), dataSource,
					new HashMap<String, Object>());
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.exportReport();
		} catch (JRException e) {
			throw new ReportBuildingException(e);
		}
	}

	/**
	 * Writes the topic-tree report as PDF and returns the path of the file it produced; the three
	 * methods that follow differ only in exporter class and extension.
	 */
	public static String exportTreeReportToPdf(boolean aggregated, Topic rootTopic, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String pdfFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".pdf";
		JRExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, pdfFile);
		exportNormalTreeReport(exporter, aggregated, rootTopic, hasAccessToDeletedEntities);
		return pdfFile;
	}

	/**
	 * Same flow as the PDF variant, producing a .docx file.
	 */
	public static String exportTreeReportToDocx(boolean aggregated, Topic rootTopic, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String docxFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".docx";
		JRExporter exporter = new JRDocxExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, docxFile);
		exportNormalTreeReport(exporter, aggregated, rootTopic, hasAccessToDeletedEntities);
		return docxFile;
	}

	/**
	 * Same flow as the PDF variant, producing an .html file.
	 */
	public static String exportTreeReportToHtml(boolean aggregated, Topic rootTopic, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String htmlFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".html";
		JRExporter exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, htmlFile);
		exportNormalTreeReport(exporter, aggregated, rootTopic, hasAccessToDeletedEntities);
		return htmlFile;
	}

	/**
	 * Same flow as the PDF variant, producing an .xlsx file.
	 */
	public static String exportTreeReportToXlsx(boolean aggregated, Topic rootTopic, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, ReportBuildingException {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		String xlsxFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".xlsx";
		JRExporter exporter = new JRXlsxExporter();
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, xlsxFile);
		exportNormalTreeReport(exporter, aggregated, rootTopic, hasAccessToDeletedEntities);
		return xlsxFile;
	}

}
