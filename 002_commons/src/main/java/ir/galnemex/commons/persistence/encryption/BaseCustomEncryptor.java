/*
 * Base for jasypt string encryptors whose setPassword accepts and ignores any password.
 */
package ir.galnemex.commons.persistence.encryption;

import org.jasypt.encryption.pbe.PBEStringEncryptor;

public abstract class BaseCustomEncryptor implements PBEStringEncryptor {

	@Override
	public void setPassword(String password) {
	}
}
