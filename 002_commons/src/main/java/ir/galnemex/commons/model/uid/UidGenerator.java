/*
 * Contract for producing identifier strings, one per call.
 */
package ir.galnemex.commons.model.uid;

public interface UidGenerator {

	public String generateUid();

}
