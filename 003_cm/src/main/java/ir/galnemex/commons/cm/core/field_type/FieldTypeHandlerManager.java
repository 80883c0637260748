/*
 * Chooses the field type handler for a property from a list injected through setHandlers, and
 * exposes the instance held by the Spring application context.
 */
package ir.galnemex.commons.cm.core.field_type;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

public class FieldTypeHandlerManager {

    /**
     * Starts empty, so getHandler throws until setHandlers supplies handlers; the given list is
     * stored as it is.
     */
    private List<FieldTypeHandlerInterface> handlers = new ArrayList<>();

    public void setHandlers(List<FieldTypeHandlerInterface> handlers) {
        this.handlers = handlers;
    }

    public FieldTypeHandlerInterface getHandler(PropertyInfo propertyInfo) {
        // The first matching handler wins, so list order decides when two handlers accept the same
        // property info.
        for (FieldTypeHandlerInterface fieldTypeHandlerInterface : handlers) {
            if (fieldTypeHandlerInterface.canHandle(propertyInfo))
                return fieldTypeHandlerInterface;
        }
        throw new IllegalStateException("No field type handler can handle " + " property info: " + propertyInfo);
    }

    public static FieldTypeHandlerManager getInstance() {
        // Looks the bean up in the initialized context on every call instead of caching it.
        return ApplicationContextProvider.getInitializedApplicationContext().getBean(FieldTypeHandlerManager.class);
    }
}
