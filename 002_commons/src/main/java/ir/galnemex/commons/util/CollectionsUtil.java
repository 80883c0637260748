/*
 * Keeps this package's class name usable by inheriting the static helpers of the containers
 * CollectionsUtil.
 */
package ir.galnemex.commons.util;

@Deprecated
public class CollectionsUtil extends ir.galnemex.commons.util.containers.CollectionsUtil {

	private CollectionsUtil() {
	}

}
