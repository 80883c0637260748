/*
 * Reads relation settings from a property's typeParams JSON into values that
 * modifyRelationIfNeeded compares against a stored relation. Missing or blank strings and an
 * absent direction become null, and modifyRelationIfNeeded treats null as "leave unchanged".
 * srcEntityFieldName comes from the property's own name rather than from typeParams.
 */
package ir.galnemex.commons.cm.aspect.relation.model.logic;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;

import org.apache.commons.lang3.StringUtils;

public class RelationViewTypeParam {

	private String destEntityType;
	private String relationTypeKey;
	private String forwardRelationLabel;
	private String backwardRelationLabel;
	private String destEntityFieldName;
	private String srcEntityFieldName;
	private Integer relationDirection;

	/**
	 * A missing key, a JSON null and blank text all yield null. A non-text node yields its text
	 * form, so the number 5 gives "5".
	 */
	private String getStringField(ObjectNode objectNode, String fieldName) {

		String value = null;
		if (objectNode.hasNonNull(fieldName)) {
			value = objectNode.get(fieldName).asText();
		}

		if (StringUtils.isBlank(value)) {
			return null;
		}

		return value;
	}

	/**
	 * Jackson's asInt gives 0 for text it cannot parse. For example "2" gives 2, "abc" gives 0,
	 * and a missing key or a JSON null gives null.
	 */
	private Integer getIntegerField(ObjectNode objectNode, String fieldName) {

		Integer value = null;
		if (objectNode.hasNonNull(fieldName)) {
			value = objectNode.get(fieldName).asInt();
		}

		return value;
	}

	/**
	 * propInfo and its typeParams must both be non-null, because the typeParams node is
	 * dereferenced on the first lookup.
	 */
	public RelationViewTypeParam(PropertyInfo propInfo) {

		ObjectNode typeParams = propInfo.getTypeParams();

		this.destEntityType = getStringField(typeParams, "destEntityType");
		this.relationTypeKey = getStringField(typeParams, "relationTypeKey");
		this.forwardRelationLabel = getStringField(typeParams, "forwardRelationLabel");
		this.backwardRelationLabel = getStringField(typeParams, "backwardRelationLabel");
		this.destEntityFieldName = getStringField(typeParams, "destEntityFieldName");
		this.relationDirection = getIntegerField(typeParams, "relationDirection");
		this.srcEntityFieldName = propInfo.getName();
	}

	public String getDestEntityType() {
		return destEntityType;
	}

	public String getRelationTypeKey() {
		return relationTypeKey;
	}

	public String getForwardRelationLabel() {
		return forwardRelationLabel;
	}

	public String getBackwardRelationLabel() {
		return backwardRelationLabel;
	}

	public String getDestEntityFieldName() {
		return destEntityFieldName;
	}

	public String getSrcEntityFieldName() {
		return srcEntityFieldName;
	}

	public Integer getRelationDirection() {
		return relationDirection;
	}

}
