/*
 * Keeps an entity property that points at an uploaded file used as an icon. Before an instance is
 * added or edited, onSave takes the client value, either a plain hash string or an object with a
 * "hash" field. It asks the CM context to persist that temporary upload and writes back only the
 * persisted file's hash as text. On read, getEnrichedData and getPrintableString turn that stored
 * hash back into file details through getCmFile, and validate checks the incoming shape.
 */
package ir.galnemex.commons.cm.aspect.iconable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Iconable extends AbstractAspect {

    // JsonNode keys
    public static final String ENRICHED_PROPERTY_HASH = "hash";
    /**
     * Together with ENRICHED_PROPERTY_HASH, these are the keys of the object getEnrichedData
     * returns; onSave and validate also read the hash key from object input, so a client can send
     * the enriched object back unchanged.
     */
    public static final String ENRICHED_PROPERTY_NAME = "name";
    public static final String ENRICHED_PROPERTY_DOWNLOAD_LINK = "downloadLink";

    // Aspect name
    public static final String NAME = "iconable";

    /**
     * Used both to persist temporary uploads on save and to look up stored files by hash on read.
     */
    @Autowired
    private CmContextInterface<?> cmContext;

    @Autowired
    private MessageTranslator messageTranslator;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    /**
     * Returns the value to store: null input passes through unchanged, and anything else becomes a
     * TextNode holding the persisted file's hash. For example, both {"hash":"t1"} and "t1" lead to
     * persistTempFile("t1"), and the stored text is whatever hash the persisted file reports,
     * which need not equal t1.
     */
    private JsonNode onSave(PropertyInstance propertyInstance) {
        JsonNode data = propertyInstance.getData();

        // Null values are ignored
        if (JacksonUtils.isNull(data))
            return data;

        String tempFileReference = null;
        if (data.isObject()) {
            tempFileReference = data.get(ENRICHED_PROPERTY_HASH).asText();
        }
        else {
            tempFileReference = data.asText();
        }
        // A blank reference such as "" or whitespace is rejected with 400 before any file lookup.
        if (StringUtils.isBlank(tempFileReference))
            throw ResponseException.createWithStatus_BadRequest("The file refrence is not valid. it is: "
                                                                        + data);

        try {
            CmFileInterface persistedFile = cmContext.persistTempFile(tempFileReference);
            return new TextNode(persistedFile.getHashCodeString());
        } catch (UploadedFileNotFoundException e) {
            throw ResponseException.createWithStatus_BadRequest("No uploaded file found with hashcode="
                                                                        + tempFileReference);
        }
    }

    @Override
    protected boolean isMultiple() {
        return false;
    }

    @Override
    public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
        PropertyInstance propertyInstance = entityInstance.getPropertyInstance(getPropertyName());
        JsonNode onSaveResult = onSave(propertyInstance);
        // Replacing the property with onSave's result is what turns the client's object or
        // temporary reference into the stored hash; without it the raw input would be saved.
        entityInstance.set(getPropertyName(), onSaveResult);
    }

    @Override
    public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance,
            EntityInstance newEntityInstance) {
        // Only the new instance is converted; the old instance keeps the hash it already stored.
        PropertyInstance propertyInstance = newEntityInstance.getPropertyInstance(getPropertyName());
        JsonNode onSaveResult = onSave(propertyInstance);
        newEntityInstance.set(getPropertyName(), onSaveResult);
    }

    @Override
    public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance,
            boolean hasAccessToDeletedEntities, int depth) {
        // A hash with no matching file yields null rather than a partly filled object.
        CmFileInterface file = getCmFile(singlePropertyInstance);
        if (file == null)
            return null;
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        // The hash comes from the stored data, so it is the persisted hash that onSave wrote, not
        // the original temporary reference.
        node.put(ENRICHED_PROPERTY_HASH, singlePropertyInstance.getData().asText());
        node.put(ENRICHED_PROPERTY_NAME, file.getName());
        node.put(ENRICHED_PROPERTY_DOWNLOAD_LINK, file.getDownloadLink());
        return node;
    }

    @Override
    public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
        JsonNode data = singlePropertyInstance.getData();
        // Accepts a plain string, or an object whose hash field is present and textual; numbers,
        // arrays and objects without a textual hash get the translated invalid-icon error.
        if (data.isTextual())
            return null;
        if (data.isObject() && JacksonUtils.isNotNull(data.get(ENRICHED_PROPERTY_HASH))
                && data.get(ENRICHED_PROPERTY_HASH).isTextual())
            return null;

        return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.iconField.invalid"),
                singlePropertyInstance);
    }

    @Override
    public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
        CmFileInterface cmFile = getCmFile(singlePropertyInstance);
        // A hash with no stored file prints as an empty string instead of failing.
        if (cmFile == null)
            return "";
        return cmFile.getName();
    }



    @Override
    public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance,
            EntityInstance newEntityInstance) {
        return super.createDefaultPropertyDiff(oldEntityInstance, newEntityInstance);
    }



    private CmFileInterface getCmFile(PropertyInstance propertyInstance) {
        // getEnrichedData and getPrintableString both treat a null result here as no icon.
        CmFileInterface file = cmContext.getFileByHashCodeString(propertyInstance.getData().asText());
        return file;
    }
}
