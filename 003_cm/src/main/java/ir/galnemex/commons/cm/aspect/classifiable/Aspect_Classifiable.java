/*
 * Validates the classifiable property of an entity as a security level. A value passes when it is
 * null or an integer from 1 to 5; any other value gets a translated error entry.
 */
package ir.galnemex.commons.cm.aspect.classifiable;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Classifiable extends AbstractAspect {

	public static final String NAME = "classifiable";

	@Override
	public String getName() {
		return NAME;
	}

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	protected boolean isSearchable() {
		return true;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance itemEntity) {
		JsonNode data = itemEntity.getData();
		if (JacksonUtils.isNull(data)) {
			return null;
		} else if (!data.isInt()) {
			return new ValidationErrorEntry(
					messageTranslator.getMessage("cm.validation.clssifyField.invalid"),
					itemEntity);
		} else {
			int securityLevel = data.asInt();
			// The range is inclusive at both ends: 1 and 5 pass, while 0 or 6 get the notInRange
			// message.
			if (securityLevel <= 5 && securityLevel >= 1) {
				return null;
			} else {
				return new ValidationErrorEntry(
						messageTranslator.getMessage("cm.validation.clssifyField.notInRange"),
						itemEntity);
			}
		}
	}

}
