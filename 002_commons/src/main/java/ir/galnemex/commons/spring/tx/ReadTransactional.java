/*
 * Marks a method or class for a read-only Spring transaction that rolls back on any Throwable,
 * checked exceptions included, and stays visible at runtime.
 */
package ir.galnemex.commons.spring.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Transactional(readOnly = true, rollbackFor = {Throwable.class})
public @interface ReadTransactional {

}
