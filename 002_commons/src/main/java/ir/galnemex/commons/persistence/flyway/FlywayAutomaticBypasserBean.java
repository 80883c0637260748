/*
 * Logs at info level, once after construction, that database migration is skipped and must be run
 * manually; it performs no migration itself.
 */
package ir.galnemex.commons.persistence.flyway;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;

public class FlywayAutomaticBypasserBean {

	private static final transient Logger logger = Logger.getLogger(FlywayAutomaticBypasserBean.class);

	@PostConstruct
	void run() {
		logger.info("Automatic updating is bypassed. You have to do it yourself!");
	}
}
