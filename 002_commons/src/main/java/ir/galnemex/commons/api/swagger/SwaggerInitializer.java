/*
 * Bean that, once Spring has injected the Swagger configuration, registers that configuration, a
 * JAX-RS scanner and a JAX-RS API reader in Swagger's static factories. Because those factories
 * are static, the registration applies to the whole class loader, not just this bean.
 */
package ir.galnemex.commons.api.swagger;

import com.wordnik.swagger.config.ConfigFactory;
import com.wordnik.swagger.config.ScannerFactory;
import com.wordnik.swagger.config.SwaggerConfig;
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsScanner;
import com.wordnik.swagger.jaxrs.reader.DefaultJaxrsApiReader;
import com.wordnik.swagger.reader.ClassReaders;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class SwaggerInitializer {

    @Autowired
    SwaggerConfig swaggerConfig;

    @PostConstruct
    void run() {
        ConfigFactory.setConfig(swaggerConfig);
        ScannerFactory.setScanner(new DefaultJaxrsScanner());
        ClassReaders.setReader(new DefaultJaxrsApiReader());
    }

}
