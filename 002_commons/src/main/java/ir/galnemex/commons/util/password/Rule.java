/*
 * One password check: it returns true or throws PasswordException describing the failure.
 */
package ir.galnemex.commons.util.password;

public interface Rule {

	public boolean validate(String password) throws PasswordException;
	
}
