package ir.galnemex.commons.spring.context;

import java.util.Arrays;

public class ExecutionType {

	/**
	 * In order to indicate the gross type of execution (e.g. cli, web)
	 */

	public static final String EXECUTION_TYPE = "execution.type";

	public static final String EXECUTION_TYPE__CLI = "cli";
	public static final String EXECUTION_TYPE__WEB = "web";
	
	public static final String EXECUTION_TYPE__JUNIT = "junit";

	private ExecutionType() {
	}

	/**
	 * Exact, case-sensitive match against the three constants, and null gives false. The
	 * initializer only warns on false.
	 */
	public static boolean isValidExecutionType(String type) {
		return Arrays.asList(
				EXECUTION_TYPE__CLI, 
				EXECUTION_TYPE__WEB, 
				EXECUTION_TYPE__JUNIT
			).contains(type)
			;
	}

}
