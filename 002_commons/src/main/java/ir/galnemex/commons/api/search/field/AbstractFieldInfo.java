/*
 * Holds the shared description of one field that clients can name in a search. It covers the
 * external name clients use, the internal name and search expression it maps to, a message bundle
 * key for its label, and whether it can be searched. Subclasses add a type and implement evaluate,
 * which turns a JSON value into T. The full constructor passes each argument through its setter,
 * so a subclass that overrides a setter also sees constructor values. toString wraps toStringData
 * in the simple class name and braces. Subclasses extend toStringData by appending to the parent's
 * text, so every level's properties end up on one line.
 */
package ir.galnemex.commons.api.search.field;

public abstract class AbstractFieldInfo<T> implements FieldInfo<T> {

    private String externalName;
    private String internalName;
    private String internalSearchExpression;
    private String bundleKey;
    private boolean searchable;

    @Override
    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public String getInternalSearchExpression() {
        return internalSearchExpression;
    }

    public void setInternalSearchExpression(String internalSearchExpression) {
        this.internalSearchExpression = internalSearchExpression;
    }

    @Override
    public String getBundleKey() {
        return bundleKey;
    }

    public void setBundleKey(String bundleKey) {
        this.bundleKey = bundleKey;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /**
     * Leaves every string property null and searchable false until the setters are called.
     */
    public AbstractFieldInfo() {
        super();
    }

    public AbstractFieldInfo(String externalName, String internalName, String internalSearchExpression,
            String bundleKey, boolean searchable) {
        super();
        setExternalName(externalName);
        setInternalName(internalName);
        setInternalSearchExpression(internalSearchExpression);
        setBundleKey(bundleKey);
        setSearchable(searchable);
    }

    /**
     * Produces comma-separated "name: value" pairs, for example "externalName: age, internalName:
     * null, ...". StringBuilder writes a null value as the text null.
     */
    protected String toStringData() {
        return new StringBuilder()
                .append("externalName: ").append(getExternalName()).append(", ")
                .append("internalName: ").append(getInternalName()).append(", ")
                .append("internalSearchExpression: ").append(getInternalSearchExpression()).append(", ")
                .append("bundleKey: ").append(getBundleKey()).append(", ")
                .append("searchable: ").append(isSearchable())
                .toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                toStringData() +
                "}";
    }
}
