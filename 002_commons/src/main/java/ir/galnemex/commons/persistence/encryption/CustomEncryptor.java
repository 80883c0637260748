/*
 * Redeclares encrypt and decrypt as abstract, so concrete subclasses must implement both.
 */
package ir.galnemex.commons.persistence.encryption;

public abstract class CustomEncryptor extends BaseCustomEncryptor {

	public abstract String encrypt(String unencryptedString);

	public abstract String decrypt(String encryptedString);
}
