package ir.galnemex.commons.api;

/**
 * Legacy!
 * 
 */
@Deprecated
public abstract class AbstractJsonService extends ir.galnemex.commons.api.service.AbstractJsonService {
}
