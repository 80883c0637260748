/*
 * Shared JAX-RS path and query-parameter fragments, so resources build URL templates from the same
 * constants.
 */
package ir.galnemex.commons.api.service;

public class ServiceUtil {

    /**
     * A JAX-RS path template parameter whose regex matches one optional slash, so a path matches
     * with or without a trailing slash.
     */
    public static final String PATH_PART_OPTIONAL_SLASH = "{slash: /?}";

    public static final String PATH_PART_ITEMS = "items";
    public static final String PATH_PARAM_SUFFIX__ITEMS = "/" + PATH_PART_ITEMS + PATH_PART_OPTIONAL_SLASH;

    public static final String QUERY_PARAM__EXTENT = "extent";

}
