/*
 * Turns one entity instance into PDF, HTML, XLSX or DOCX bytes. PDF, HTML, XLSX and the DOCX
 * fallback delegate to JasperReportsUtil, which returns the path of a generated file that is then
 * read fully into memory. DOCX instead uses the type's stored template when one is set: the
 * template is fetched by hash from cmContext, and each data field's "[[name]]" placeholder is
 * replaced with printable text or, for single image-selector file fields, a picture. cmContext
 * must be injected before the template path is used.
 */
package ir.galnemex.commons.cm.api.entity_instance.export;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.api.entity_instance.exception.ReportBuildingException;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.office_substitution.util.DocxModifier;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceExportManager {

    /**
     * Placeholders are the property name wrapped in these markers, e.g. property "title" becomes
     * "[[title]]".
     */
    public static final String SUBSTITUTION_PREFIX = "[[";
    public static final String SUBSTITUTION_POSTFIX = "]]";

    @Autowired
    protected CmContextInterface cmContext;

    public static String getSubstitutionKey(PropertyInfo propertyInfo) {
        return SUBSTITUTION_PREFIX + propertyInfo.getName() + SUBSTITUTION_POSTFIX;
    }

    public byte[] exportToPdf(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
    EntityTypeNotFoundException, IOException, ReportBuildingException, AccessDeniedException {
        // The returned value is a file path; the whole generated file is loaded into a byte array.
        String exportedFile = JasperReportsUtil.exportEntityToPdf(entityType.getKey(), uid, hasAccessToDeletedEntities);
        return FileUtils.readFileToByteArray(new File(exportedFile));
    }

    public byte[] exportToHtml(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) throws IOException,
    EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
        String exportedFile = JasperReportsUtil.exportEntityToHtml(entityType.getKey(), uid, hasAccessToDeletedEntities);
        return FileUtils.readFileToByteArray(new File(exportedFile));
    }

    public byte[] exportToXlsx(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) throws IOException,
    EntityObjectNotFoundException, EntityTypeNotFoundException, ReportBuildingException, AccessDeniedException {
        String exportedFile = JasperReportsUtil.exportEntityToXlsx(entityType.getKey(), uid, hasAccessToDeletedEntities);
        return FileUtils.readFileToByteArray(new File(exportedFile));
    }

    public byte[] exportToDocx(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
    EntityTypeNotFoundException, IOException, ReportBuildingException, AccessDeniedException {
        // The template is identified by a hash string; a blank value (null, empty or whitespace)
        // selects the Jasper path.
        String hash = entityType.getDocxExportTemplate();
        // The instance is loaded before the branch is chosen, so exceptions declared by getByUid
        // can surface in either branch.
        final EntityInstance entityInstance =
                EntityInstanceMgrProvider.getMgr(entityType.getKey()).getByUid(uid, hasAccessToDeletedEntities);

        if (StringUtils.isBlank(hash)) {
            return this.exportToDocx_usingJasper(entityType, uid, hasAccessToDeletedEntities);
        } else {
            return this.exportToDocx_usingSubstitute(entityInstance, hasAccessToDeletedEntities);
        }
    }

    private byte[] exportToDocx_usingJasper(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
    EntityTypeNotFoundException, IOException, ReportBuildingException, AccessDeniedException {
        String exportedFile = JasperReportsUtil.exportEntityToDocx(entityType.getKey(), uid, hasAccessToDeletedEntities);
        return FileUtils.readFileToByteArray(new File(exportedFile));
    }

    private byte[] exportToDocx_usingSubstitute(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
    EntityTypeNotFoundException, IOException {

        String templateHash = entityInstance.getEntityType().getDocxExportTemplate();
        // When no file matches the hash, null is returned in place of document bytes, so callers
        // of exportToDocx must handle a null result.
        CmFileInterface templateFile = cmContext.getFileByHashCodeString(templateHash);
        if (templateFile == null) {
            return null;
        }

        // Replacements are gathered into dm and the word map, and only execute() yields the
        // finished document.
        DocxModifier dm = new DocxModifier(templateFile);

        Map<String, String> wordMap = new HashMap<String, String>();
        Iterable<String> dataFieldNames = entityInstance.getDataFieldNames();
        for (String propertyName : dataFieldNames) {
            PropertyInfo pi = entityInstance.getPropertyInfo(propertyName);
            // Only file fields shown with the imageSelector widget are handled as pictures; every
            // other field, including other file fields, is rendered as text.
            if ("file".equals(pi.getType()) && "imageSelector".equals(pi.getWidget())) {

                if (pi.isMultiple()) {
                    // multiple images are not substituted
                } else {
                    CmFileInterface imageFile =
                            cmContext.getFileByHashCodeString(entityInstance.get(propertyName).asText());
                    dm.replacePicture(getSubstitutionKey(pi), imageFile);
                }

            } else {
                // The handler is chosen from the property info and renders stored values as
                // printable text.
                FieldTypeHandlerInterface fth = FieldTypeHandlerManager.getInstance().getHandler(pi);

                String l = null;
                // Each element of a multiple field is rendered and followed by " ,", e.g. values A
                // and B give "A ,B ,", and an empty array gives "".
                if (pi.isMultiple()) {
                    JsonNode data = entityInstance.get(pi.getName());
                    l = "";
                    for (JsonNode singleData : data) {
                        l += fth.getPrintableString(new SinglePropertyInstance(pi, singleData, entityInstance));
                        l += " ,";
                    }
                } else {
                    l = fth.getPrintableString(entityInstance.getPropertyInstance(propertyName).asSingle());
                }

                // A null rendering becomes an empty string, so the placeholder is still replaced
                // rather than left in the document.
                if (l == null)
                    l = "";
                wordMap.put(getSubstitutionKey(pi), l);
            }

        }

        // All text replacements are applied in one call once every field has been gathered.
        dm.replaceText(wordMap);

        // The object returned by execute() holds the final DOCX bytes as its content.
        return dm.execute().getContent();
    }
}
