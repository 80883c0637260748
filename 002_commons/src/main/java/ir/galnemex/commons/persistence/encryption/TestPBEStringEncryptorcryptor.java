/*
 * Marks strings with an "enc_" prefix instead of transforming them: encrypt("abc") gives
 * "enc_abc", and decrypt strips the four prefix characters. Both leave input that is already
 * handled unchanged.
 */
package ir.galnemex.commons.persistence.encryption;

public class TestPBEStringEncryptorcryptor extends CustomEncryptor {

	@Override
	public String decrypt(String encryptedString) {
		if (this.isEncrypted(encryptedString))
			return encryptedString.substring(4);
		else
			return encryptedString;

	}

	@Override
	public String encrypt(String unencryptedString) {
		if (!this.isEncrypted(unencryptedString))
			return "enc_" + unencryptedString;
		else
			return unencryptedString;
	}

	boolean isEncrypted(String data) {
		return data.startsWith("enc_");
	}

}
