/*
 * Gives REST endpoints to list, add, edit and delete enum types, each made of a key, a label and
 * members. Add, edit and delete first check the management permission, then confirm the type
 * exists where needed, then validate the body before calling EnumTypeMgr. Validation failures
 * become 406 responses whose body holds a translated error message.
 */
package ir.galnemex.commons.cm.api.enum_type;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.UI_MetadataDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.enum_type.DuplicateEnumTypeException;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The slash template lets the collection path match with or without a trailing slash.
 */
@Path("/enum_type/items{slash: /?}")
public class EnumTypeResource extends AbstractJsonService {

    /**
     * Because the pattern is .+, the key captured from the path may itself contain slashes.
     */
    private static final String PATH_PARAM_PART_ENUM_KEY = "{enum_key: .+}";
    private static final String ENUM_KEY = "enum_key";

    @Autowired
    protected CmAccessCheckerInterface cmAccessChecker;
    @Autowired
    private EnumTypeMgr mgr;

    @Autowired
    private MessageTranslator messageTranslator;

    @GET
    public List<EnumType> getList() {
        return mgr.list();
    }

    /**
     * A duplicate key becomes a 409 response. On success the type is read back from the manager by
     * key, so the caller gets the stored form and not the request body.
     */
    @POST
    public EnumType add(EnumType enumType) throws AccessDeniedException {
        cmAccessChecker.checkAccess("see_enum_type_management");
        validateAddOrEdit(enumType);
        try {
            mgr.add(enumType);
        } catch (DuplicateEnumTypeException e) {
            throw ResponseException.createWithStatus(Response.Status.CONFLICT,
                    "Another enumType already exists with the same key");
        }
        return mgr.getByKey(enumType.getKey());
    }

    /**
     * Checks run in order and the first failure is thrown. A null body, a blank key or label, or
     * an empty member list is rejected before any member is looked at.
     */
    private void validateAddOrEdit(EnumType enumType) {
        if (enumType == null)
            throw notAcceptable("eunmType.error.bodyIsEmpty");

        if (StringUtils.isBlank(enumType.getKey()))
            throw notAcceptable("eunmType.error.keyNotProvided");

        if (StringUtils.isBlank(enumType.getLabel()))
            throw notAcceptable("eunmType.error.labelNotProvided");

        List<EnumMember> members = enumType.getMembers();
        if (members == null || members.isEmpty())
            throw notAcceptable("eunmMember.error.oneOptionRequired");

        // Each member key and each member label must be unique within the type, using exact string
        // comparison. For example, members (a, "Red") and (b, "Red") pass the key check but fail
        // with labelExist on the second member.
        Set<String> keys = new HashSet<>();
        Set<String> labels = new HashSet<>();
        for (EnumMember enumMember : members) {
            if (StringUtils.isBlank(enumMember.getKey()))
                throw notAcceptable("eunmMember.error.keyNotProvided");
            if (StringUtils.isBlank(enumMember.getLabel()))
                throw notAcceptable("eunmMember.error.labelNotProvided");
            if (keys.contains(enumMember.getKey()))
                throw notAcceptable("eunmMember.error.keyExist");
            if (labels.contains(enumMember.getLabel()))
                throw notAcceptable("eunmMember.error.labelExist");

            keys.add(enumMember.getKey());
            labels.add(enumMember.getLabel());
        }
    }

    @POST
    @Path(PATH_PARAM_PART_ENUM_KEY)
    public void edit(@PathParam(ENUM_KEY) String enumKey, EnumType enumType) throws AccessDeniedException {
        cmAccessChecker.checkAccess("see_enum_type_management");
        // The existence check comes before validation, so an unknown key gives 404 even when the
        // body is also invalid.
        checkEnumTypeExistance(enumKey);
        validateAddOrEdit(enumType);
        // The path key overwrites any key in the body, so an edit cannot rename a type.
        enumType.setKey(enumKey);
        mgr.edit(enumType);
    }

    private void checkEnumTypeExistance(String enumKey) {
        EnumType oldEnumType = mgr.getByKey(enumKey);
        if (oldEnumType == null)
            throw ResponseException.createWithStatus_NotFound();
    }

    @DELETE
    @Path(PATH_PARAM_PART_ENUM_KEY)
    public void delete(@PathParam(ENUM_KEY) String enumKey) throws AccessDeniedException {
        cmAccessChecker.checkAccess("see_enum_type_management");
        checkEnumTypeExistance(enumKey);
        mgr.delete(enumKey);
    }

    /**
     * The exception is returned and not thrown, so callers write "throw notAcceptable(...)". The
     * message key is translated into a UI message of type ERROR.
     */
    private ResponseException notAcceptable(String message) {
        return new ResponseException(Response
                .status(Response.Status.NOT_ACCEPTABLE)
                .entity(UI_MetadataDTO.createWith_i18n(message, UI_MetadataDTO.MessageDTO.MessageType.ERROR,
                        messageTranslator)).build());
    }
}
