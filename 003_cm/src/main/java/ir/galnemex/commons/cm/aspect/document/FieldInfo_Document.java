/*
 * Describes a search field whose query values are parsed into DocumentData records. All naming and
 * searchability settings pass straight to AbstractFieldInfo.
 */
package ir.galnemex.commons.cm.aspect.document;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractFieldInfo;
import ir.galnemex.commons.cm.aspect.document.model.DocumentData;
import ir.galnemex.commons.util.jackson.JacksonUtils;

public class FieldInfo_Document extends AbstractFieldInfo<DocumentData> {

	public FieldInfo_Document(String externalName, String internalName,
			String internalSearchExpression, String bundleKey, boolean searchable) {
		super(externalName, internalName, internalSearchExpression, bundleKey, searchable);
	}

	@Override
	public DocumentData evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
		try {
			return JacksonUtils.deserilizeObject(jsonNode, DocumentData.class);
		} catch (JsonProcessingException e) {
			throw new InvalidSearchQueryDtoException(e);
		}
	}

}
