/*
 * Parameter bean that JAX-RS fills per request: nested pagination parameters, the extent query
 * value and the raw request context. BaseAbstractSearchService reads these fields and pulls the
 * JSON search body out of the request context via BodyFriendlyHttpMethodOverrideFilter.
 */
package ir.galnemex.commons.api.service.search;

import ir.galnemex.commons.api.BodyFriendlyHttpMethodOverrideFilter;
import ir.galnemex.commons.api.pagination.PaginationParameters;

import javax.ws.rs.BeanParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

public class SearchParameters {

    /**
     * Holds the same text as ServiceUtil.QUERY_PARAM__EXTENT.
     */
    public static final String QUERY_PARAM__EXTENT = "extent";

    @BeanParam
    private PaginationParameters paginationParameters;

    @QueryParam(QUERY_PARAM__EXTENT)
    private String extent;

    @Context
    private ContainerRequestContext containerRequestContext;

    public PaginationParameters getPaginationParameters() {
        return paginationParameters;
    }

    public String getExtent() {
        return extent;
    }

    public ContainerRequestContext getContainerRequestContext() {
        return containerRequestContext;
    }

    /**
     * Reads the body from the injected request context, so it only works on an instance populated
     * by JAX-RS injection.
     */
    public <T> T extractBody(Class<T> dtoClass) {
        ContainerRequestContext request = getContainerRequestContext();
        return BodyFriendlyHttpMethodOverrideFilter.extractBody(request, dtoClass);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "extent: " + getExtent() + ", "
                + "pagination: " + getPaginationParameters() +
                "}";
    }

}
