package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.paged_list.hibernate.HibernateDetachedCriteriaPagedList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;

/**
 * This class handles the necessary code for transformation of property
 * association paths in the context of a deep query: for every intermediate
 * part of a dotted property path an alias is created (and registered on the
 * criteria given to the constructor, if any), so that the last part can be
 * addressed through that alias.
 *
 * @see SearchConverter
 */
public class AliasSystem {
    /**
     * Logger for this class
     */
    private static final transient Logger logger = Logger
            .getLogger(AliasSystem.class);

    /**
     * Insertion order is kept so applyTo recreates aliases in the order they were made, with an
     * alias always after the alias its path is built on.
     */
    private final Map<String, String> alias2AssociationPath = new LinkedHashMap<String, String>();
    /**
     * Reverse index, so a repeated association path reuses its existing alias instead of creating
     * a second join.
     */
    private final Map<String, String> associationPath2Alias = new HashMap<String, String>();

    private Criteria criteria = null;
    private HibernateDetachedCriteriaPagedList<?> pagedCriteria = null;

    public AliasSystem() {
        super();
    }

    public AliasSystem(Criteria crit) {
        super();
        criteria = crit;
    }

    public AliasSystem(HibernateDetachedCriteriaPagedList<?> crit) {
        super();
        pagedCriteria = crit;
    }

    /**
     * @return the registered aliases mapped to their association paths, in insertion order
     */
    public Iterable<Map.Entry<String, String>> getAliasList() {
        return alias2AssociationPath.entrySet();
    }

    /**
     * Updates both maps and registers the alias at once on whichever criteria the constructor
     * received. Re-adding an alias name overwrites its map entry.
     */
    public void addAlias(String alias, String associationPath) {
        associationPath2Alias.put(associationPath, alias);
        alias2AssociationPath.put(alias, associationPath);
        if (criteria != null)
            criteria.createAlias(associationPath, alias);
        if (pagedCriteria != null)
            pagedCriteria.createAlias(associationPath, alias);
    }

    /**
     * Returns sugg if unused, otherwise the first free sugg_2, sugg_3, and so on. For example,
     * with "customer" taken the result is "customer_2". Only aliases registered in this system are
     * checked.
     */
    private String genAlias(String sugg) {
        if (!alias2AssociationPath.containsKey(sugg))
            return sugg;
        for (int i = 2; true; i++) {
            String s = sugg + "_" + i;
            if (!alias2AssociationPath.containsKey(s))
                return s;
        }
    }

    /**
     * Splits the given elementPath by {@code '.'} and checks if all the parts
     * are trimmed non-empty strings. If the validation fails, an
     * {@link IllegalArgumentException} will be thrown.
     * 
     * @param elementPath
     *            the non-null string to validate and split.
     * @return an array of parts in the path
     * @throws IllegalArgumentException
     *             if validation fails
     */
    private static String[] validateAndSplit(String elementPath) {
        if (StringUtils.isEmpty(elementPath))
            throw new IllegalArgumentException("invalid elementPath '"
                    + elementPath + "': empty");
        String[] split = elementPath.split("\\.");
        if (logger.isDebugEnabled())
            logger.debug("split: " + Arrays.toString(split));
        // String.split drops trailing empty strings, so an input such as "." yields an empty
        // array.
        if (ArrayUtils.isEmpty(split))
            throw new IllegalArgumentException("invalid elementPath '"
                    + elementPath + "': empty splits");
        // Parts are trimmed in place, so " a . b" becomes ["a", "b"]. A blank part, as in "a..b",
        // is rejected with its index.
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
            if (StringUtils.isEmpty(split[i]))
                throw new IllegalArgumentException("invalid elementPath '"
                        + elementPath + "': empty part " + i);
        }
        return split;
    }

    /**
     * @param elementPath
     * @return an alias for given elementPath
     */
    public String getElement(String elementPath) {
        // Example: "order.customer.name" registers alias "order" for path "order" and alias
        // "customer" for "order.customer", then returns "customer.name". A single-part path is
        // returned unchanged and creates no alias.
        String[] split = validateAndSplit(elementPath);

        String prevAlias = null;
        for (int i = 0; i < split.length; i++) {
            String thisPart = split[i];
            String associationPath = (prevAlias == null ? "" : prevAlias + ".")
                    + thisPart;
            if (logger.isTraceEnabled())
                logger.trace("i=" + i + ": thisPart='" + thisPart + "', associationPath='" + associationPath + "'");
            if (i == split.length - 1) {
                return associationPath;
            } else {
                String alias = associationPath2Alias.get(associationPath);
                if (alias == null) {
                    alias = genAlias(thisPart);
                    addAlias(alias, associationPath);
                }
                prevAlias = alias;
            }
        }

        // Unreachable, because validateAndSplit guarantees at least one part and the last part
        // always returns.
        throw new IllegalStateException("BUG in the code!!! " +
                "This line of code should never be reached. " +
                "The input elementPath is '" + elementPath + "'.");
    }

    /**
     * @param crit
     * @see #applyTo(Criteria)
     */
    public void applyTo(HibernateDetachedCriteriaPagedList<?> crit) {
        // Replays every alias registered so far, in order, onto crit. Aliases added later are not
        // applied to crit.
        AliasSystem aliasSystem = this;
        for (Map.Entry<String, String> entry : aliasSystem.getAliasList()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (logger.isDebugEnabled())
                logger.debug("createAlias " + key + "= '" + value + "'");
            crit.createAlias(value, key);
        }
    }


    /**
     * @param crit
     * @see #applyTo(HibernateDetachedCriteriaPagedList)
     */
    public void applyTo(Criteria crit) {
        AliasSystem aliasSystem = this;
        for (Map.Entry<String, String> entry : aliasSystem.getAliasList()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (logger.isDebugEnabled())
                logger.debug("createAlias " + key + "= '" + value + "'");
            crit.createAlias(value, key);
        }
    }

}
