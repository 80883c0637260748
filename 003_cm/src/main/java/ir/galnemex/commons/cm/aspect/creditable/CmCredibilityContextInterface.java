/*
 * Supplies the current user's credibility score used by Aspect_Creditable.
 */
package ir.galnemex.commons.cm.aspect.creditable;

public interface CmCredibilityContextInterface {

	public double getCurrentUserCredibility();

}
