/*
 * Adds a type key and a sortable flag to a field whose value is a plain scalar. Each concrete type
 * supplies the defaults through isSortableByDefault and getDefaultTypeKey. The setters fall back
 * to those defaults when given null, so passing null to the full constructor yields the type's
 * defaults.
 */
package ir.galnemex.commons.api.search.field;

public abstract class AbstractPrimitiveFieldInfo<T> extends AbstractFieldInfo<T> implements PrimitiveFieldInfo<T> {

    protected abstract boolean isSortableByDefault();

    protected abstract String getDefaultTypeKey();

    /**
     * Stays null after the no-argument constructor, because only setTypeKey applies the default.
     */
    private String typeKey;

    @Override
    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey == null ? getDefaultTypeKey() : typeKey;
    }

    /**
     * Set during field initialisation by calling the subclass method, so it holds the default even
     * after the no-argument constructor. isSortableByDefault must not depend on subclass fields,
     * which are not yet assigned at this point.
     */
    private boolean sortable = isSortableByDefault();

    @Override
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(Boolean sortable) {
        this.sortable = sortable == null ? isSortableByDefault() : sortable;
    }

    public AbstractPrimitiveFieldInfo() {
        super();
    }

    public AbstractPrimitiveFieldInfo(String externalName, String internalName, String internalSearchExpression,
            String typeKey, String bundleKey, boolean searchable, Boolean sortable) {
        super(externalName, internalName, internalSearchExpression, bundleKey, searchable);
        setTypeKey(typeKey);
        setSortable(sortable);
    }

    @Override
    protected String toStringData() {
        return new StringBuilder()
                .append(super.toStringData()).append(", ")
                .append("typeKey: ").append(getTypeKey()).append(", ")
                .append("sortable: ").append(isSortable())
                .toString();
    }
}
