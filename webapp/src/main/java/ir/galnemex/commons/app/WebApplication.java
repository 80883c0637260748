package ir.galnemex.commons.app;

import ir.galnemex.commons.api.RestApplication;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

import com.wordnik.swagger.jaxrs.listing.ApiDeclarationProvider;
import com.wordnik.swagger.jaxrs.listing.ApiListingResourceJSON;
import com.wordnik.swagger.jaxrs.listing.ResourceListingProvider;

/**
 * The Jersey application of the program: every resource and provider of the built parts, and the
 * Swagger listing of them.
 */
public class WebApplication extends RestApplication {

	public WebApplication() {
		super();
		packages("ir.galnemex.commons");
		register(MultiPartFeature.class);
		register(ApiListingResourceJSON.class);
		register(ApiDeclarationProvider.class);
		register(ResourceListingProvider.class);
	}

}
