/*
 * Returns a new random version-4 UUID string on each call.
 */
package ir.galnemex.commons.model.uid;

import java.util.UUID;

public class UidGenerator_Random implements UidGenerator {

	@Override
	public String generateUid() {
		return UUID.randomUUID().toString();
	}

}
