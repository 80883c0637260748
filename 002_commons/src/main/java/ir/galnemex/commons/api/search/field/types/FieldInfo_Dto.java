/*
 * Describes a field whose value is a nested object. evaluate reads the JSON into a new DTO taken
 * from the field's context, hands that DTO to an EntityByDtoFinder and returns whatever entity it
 * finds. The same context serves CompoundFieldInfoDTO, which lists the nested fields to clients.
 * evaluate needs the context for any non-null value and the finder in every case. Each failure is
 * logged at info level and rethrown as InvalidSearchQueryDtoException.
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.galnemex.commons.api.search.EntityByDtoFinder;
import ir.galnemex.commons.api.search.InvalidDtoException;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractFieldInfo;
import ir.galnemex.commons.api.search.field.DtoFieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;

import org.apache.log4j.Logger;

public class FieldInfo_Dto<T, D> extends AbstractFieldInfo<T> implements DtoFieldInfo<T, D> {

    private static final transient Logger logger = Logger.getLogger(FieldInfo_Dto.class);

    private FieldInfoContext<D> fieldInfoContext;
    private EntityByDtoFinder<T, D> entityByDtoFinder;

    @Override
    public FieldInfoContext<D> getFieldInfoContext() {
        return fieldInfoContext;
    }

    public void setFieldInfoContext(FieldInfoContext<D> fieldInfoContext) {
        this.fieldInfoContext = fieldInfoContext;
    }

    public EntityByDtoFinder<T, D> getEntityByDtoFinder() {
        return entityByDtoFinder;
    }

    public void setEntityByDtoFinder(EntityByDtoFinder<T, D> entityByDtoFinder) {
        this.entityByDtoFinder = entityByDtoFinder;
    }

    /**
     * One mapper shared by all instances. Its setting skips null properties when writing and does
     * not affect the reads done here.
     */
    private static ObjectMapper objectMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Override
    public T evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        D dto = null;
        // A JSON null skips creating a DTO, so the finder is called with null.
        if (!jsonNode.isNull()) {
            try {
                dto = getFieldInfoContext().createDto();
                // Reads the node into the existing dto through an updating reader. The method's
                // return value is not kept, and dto itself goes on to the finder.
                objectMapper.readerForUpdating(dto).treeToValue(jsonNode, dto.getClass());
            } catch (JsonProcessingException e) {
                InvalidSearchQueryDtoException e2 = new InvalidSearchQueryDtoException("Could not convert jsonNode "
                        + jsonNode + " to dto of type " + dto.getClass(), e);
                logger.info("", e2);
                throw e2;
            }
        }
        EntityByDtoFinder<T, D> finder = getEntityByDtoFinder();
        // Checked after parsing, so a malformed value is reported before a missing finder.
        if (finder == null) {
            InvalidSearchQueryDtoException e2 = new InvalidSearchQueryDtoException(
                    "no entityByDtoFinder is provided for " + this);
            logger.info("", e2);
            throw e2;
        }
        try {
            return finder.findByDto(dto);
        } catch (InvalidDtoException e) {
            InvalidSearchQueryDtoException e2 = new InvalidSearchQueryDtoException("Dto " + dto
                    + " is not valid for findByUid", e);
            logger.info("", e2);
            throw e2;
        }
    }

    public FieldInfo_Dto() {
        super();
    }

    public FieldInfo_Dto(String externalName, String internalName, String internalSearchExpression,
            String bundleKey, boolean isSearchable,
            FieldInfoContext<D> fieldInfoContext, EntityByDtoFinder<T, D> entityByDtoFinder) {
        super(externalName, internalName, internalSearchExpression, bundleKey, isSearchable);
        setFieldInfoContext(fieldInfoContext);
        setEntityByDtoFinder(entityByDtoFinder);
    }

    @Override
    protected String toStringData() {
        return new StringBuilder()
                .append(super.toStringData()).append(", ")
                .append("fieldInfoContext: ").append(fieldInfoContext).append(", ")
                .append("entityByDtoFinder: ").append(entityByDtoFinder)
                .toString();
    }
}
