/*
 * Maps field infos to the DTOs that describe them to clients, choosing the DTO class by the kind
 * of field info. The collection method walks every field info of a context in the order the
 * context returns them, and passes the bundle prefix and translator unchanged to each DTO. The
 * class has only static methods.
 */
package ir.galnemex.commons.api.search.field.dto;

import ir.galnemex.commons.api.search.field.DtoFieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the client-facing description of fields: a primitive field gives a
 * {@link PrimitiveFieldInfoDTO}, a field holding a nested DTO a {@link CompoundFieldInfoDTO}.
 */
public class FieldInfoDtoFactory {

    private FieldInfoDtoFactory() {
    }

    public static AbstractFieldInfoDTO<?> createFieldInfoDto(FieldInfo<?> fieldInfo, String bundlePrefix,
            MessageTranslator messageTranslator) {
        // The primitive check runs first, so a field info of both kinds gets a primitive DTO.
        if (fieldInfo instanceof PrimitiveFieldInfo)
            return new PrimitiveFieldInfoDTO((PrimitiveFieldInfo<?>) fieldInfo, bundlePrefix, messageTranslator);
        if (fieldInfo instanceof DtoFieldInfo)
            return new CompoundFieldInfoDTO((DtoFieldInfo<?, ?>) fieldInfo, bundlePrefix, messageTranslator);
        // Any other kind, null included since instanceof is false for null, throws; one such field
        // aborts the whole collection.
        throw new IllegalArgumentException("No field-info DTO for " + fieldInfo);
    }

    public static Collection<AbstractFieldInfoDTO<?>> createFieldInfoDtoCollection(FieldInfoContext<?> fieldInfoContext,
            String bundlePrefix, MessageTranslator messageTranslator) {
        Collection<AbstractFieldInfoDTO<?>> res = new ArrayList<>();
        for (FieldInfo<?> fieldInfo : fieldInfoContext.getAllFieldInfo())
            res.add(createFieldInfoDto(fieldInfo, bundlePrefix, messageTranslator));
        return res;
    }

}
