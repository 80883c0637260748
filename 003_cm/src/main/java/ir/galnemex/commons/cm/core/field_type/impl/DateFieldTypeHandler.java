/*
 * Handles properties of schema type "date", whose data is kept as a whole number of milliseconds
 * since the epoch. Validation accepts only integral JSON numbers, and scripting, search indexing
 * and printing all read the value back with asLong; printing turns it into a Date and formats it
 * according to the property's widget. Multi-valued properties are described for search as a
 * collection of timestamp elements.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.ghasemkiani.util.icu.PersianDateFormat;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Timestamp;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;

import org.springframework.beans.factory.annotation.Autowired;

public class DateFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "date";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		if (TYPE.equals(propertyInfo.getType())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance spi) {
		// Both int and long nodes pass, since small millisecond values parse as int; a decimal
		// such as 1.5 or a date string is rejected with the translated error.
		if (spi.getData().isInt() || spi.getData().isLong()) {
			return null;
		} else {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.dateField.invalid"), spi);
		}
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine se, PropertyInstance pi) {
		// Scripts see the raw millisecond count, not a Date object.
		se.put(pi.getPropertyInfo().getName(), pi.getData().asLong());
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fiName = propertyInfo.getName();
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fiName, fiName, fiName,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_Timestamp(null, null, null, propertyInfo.getType(), null, false, false));
		} else {
			return new FieldInfo_Timestamp(fiName, fiName, fiName, propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);
		}
	}

	@Override
	public String getPrintableString(SinglePropertyInstance spi) {
		// The long is read as milliseconds since the epoch; for example 86400000 prints as
		// 01/02/1970 when the default time zone is UTC.
		Date d = new Date(spi.getData().asLong());

		DateFormat formatter;
		// The "jalali" widget prints a Persian calendar date with the pattern "yy/MM/dd". Every
		// other widget prints Gregorian month/day/year, for example 01/31/2020.
		if ("jalali".equals(spi.getPropertyInfo().getWidget())) {
			// A new formatter is built on each call, so no formatter instance is shared between
			// calls or threads.
			formatter = new PersianDateFormat("yy/MM/dd");
		} else {
			formatter = new SimpleDateFormat("MM/dd/yyyy");
		}
		return formatter.format(d);
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo pi) {
		Map<String, Object> result = new HashMap<>();
		// The index type is "long" rather than a date type because documents carry the same
		// millisecond count returned by getSearchDocumentDefinition.
		result.put("type", "long");
		result.put("index", "not_analyzed");
		return result;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance spi) {
		if (spi == null)
			return null;
		return spi.getData().asLong();
	}

}
