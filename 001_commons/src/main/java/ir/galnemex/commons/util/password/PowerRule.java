/*
 * Rates a password with a numeric score and rejects it when the rating is below a configured
 * level. validate hands the password to checkPasswordStrength, which gathers counts from the
 * private helpers (character classes, same-class runs, ascending sequences, repeats), adds
 * bonuses, subtracts penalties and maps the total to a Threshold band 20 points wide. The
 * rejection test relies on the Threshold constants being declared weakest first.
 */
package ir.galnemex.commons.util.password;

import org.apache.commons.lang.StringUtils;

public class PowerRule implements Rule{
	/**
	 * Lowest rating validate accepts; it is compared with the computed rating by enum order.
	 */
	PasswordUtility.Threshold passwordStrongThreshold;

	public PowerRule(final PasswordUtility.Threshold threshold){
		this.passwordStrongThreshold = threshold;
	}

	/**
	 * Calculates the specific score of a given password and
	 * returns the Threshold of the password.
	 *
	 */
	public static class PasswordStrengthChecker {
		/**
		 * Worked example "abc": length bonus 12, lowercase bonus (3-3)*2=0, letters-only penalty
		 * -3, two consecutive-lowercase pairs -4, one ascending triple -3, no repeats, giving 2
		 * and VERY_WEAK_PASSWORD. An empty string scores 0; a null password throws
		 * NullPointerException at length().
		 */
		public static PasswordUtility.Threshold checkPasswordStrength(final String password){
			PasswordUtility.Threshold result = null;
			final int passwordLength = password.length();
			int passwordStrengthScore = 0;
			final int consecutiveUppercase, consecutiveLowercase, consecutiveDigit;
			consecutiveUppercase = getConsecutiveUppercaseLetter(password);
			consecutiveLowercase = getConsecutiveLowercaseLetter(password);
			consecutiveDigit = getConsecutiveDigits(password);
			final int upperCaseLetters = getUppercaseLetters(password);
			final int lowerCaseLetters = getLowercaseLetters(password);
			final int digitCount = getDigits(password);
			final int alphabetics = getAlphabetics(password);
			final int digitAndSymbolsinMiddle = getDigitAndSymbolsinMiddle(password);
			final int sequentialLetters = getSequentialLetters(password);
			final int sequentialNumbers = getSequentialNumbers(password);
			final int sequentialSymbols = getSequentialSymbols(password);
			// Whatever is neither a digit nor a letter counts as a symbol, e.g. "a1!" gives
			// 3-1-1=1.
			final int symbols = passwordLength - digitCount - alphabetics;
			final int repeatCharacters = (int) getRepeatCharacters(password);

			// The case bonuses count the characters not in that case and apply only when that case
			// occurs at all, so an all-lowercase password earns nothing from the lowercase term.
			passwordStrengthScore += passwordLength * 4;
			if (upperCaseLetters != 0) {
				passwordStrengthScore += (passwordLength - upperCaseLetters) * 2;
			}
			if (lowerCaseLetters != 0) {
				passwordStrengthScore += (passwordLength - lowerCaseLetters) * 2;
			}
			passwordStrengthScore += digitCount * 4;
			passwordStrengthScore += digitAndSymbolsinMiddle * 2;
			passwordStrengthScore += symbols * 6;
			// if contain only alphabetics
			if (passwordLength == alphabetics) {
				passwordStrengthScore -= passwordLength;
			}
			// if contain only digits
			if (passwordLength == digitCount) {
				passwordStrengthScore -= passwordLength;
			}
			// Each adjacent pair inside a same-class run costs 2, so a run of n costs (n-1)*2;
			// each ascending triple window costs 3.
			passwordStrengthScore -= consecutiveUppercase * 2;
			passwordStrengthScore -= consecutiveLowercase * 2;
			passwordStrengthScore -= consecutiveDigit * 2;
			passwordStrengthScore -= sequentialLetters * 3;
			passwordStrengthScore -= sequentialNumbers * 3;
			passwordStrengthScore -= sequentialSymbols * 3;

			// The double from getRepeatCharacters was truncated to int on assignment above.
			passwordStrengthScore -= repeatCharacters;

			// The five ranges cover every int exactly once, so result is never left null.
			if (passwordStrengthScore < 20){
				result = PasswordUtility.Threshold.VERY_WEAK_PASSWORD;
			}
			if ((passwordStrengthScore >= 20) && (passwordStrengthScore < 40)){
				result = PasswordUtility.Threshold.WEAK_PASSWORD;
			}
			if ((passwordStrengthScore >= 40) && (passwordStrengthScore < 60)){
				result = PasswordUtility.Threshold.GOOD_PASSWORD;
			}
			if ((passwordStrengthScore >= 60) && (passwordStrengthScore < 80)){
				result = PasswordUtility.Threshold.STRONG_PASSWORD;
			}
			if (passwordStrengthScore >= 80){
				result = PasswordUtility.Threshold.VERY_STRONG_PASSWORD;
			}
			return result;
		}

		private static int getUppercaseLetters(final String password) {
			final int passwordLength = password.length();
			int upperCaseLetters = 0;
			for (int i = 0; i < passwordLength; i++) {
				if (Character.isUpperCase(password.charAt(i))) {
					upperCaseLetters++;
				}
			}
			return upperCaseLetters;
		}

		private static int getLowercaseLetters(final String password) {
			final int passwordLength = password.length();
			int lowerCaseLetters = 0;

			for (int i = 0; i < passwordLength; i++) {
				if (Character.isLowerCase(password.charAt(i))) {
					lowerCaseLetters++;
				}
			}
			return lowerCaseLetters;
		}

		private static int getDigits(final String password){
			final int passwordLength = password.length();
			int digits = 0;
			for (int i = 0; i < passwordLength; i++) {
				if (Character.isDigit(password.charAt(i))) {
					digits++;
				}
			}
			return digits;
		}

		/**
		 * Only positions 1 to length-2 are examined, so the first and last characters never count:
		 * "a1!b" gives 2, "1ab" gives 0.
		 */
		private static int getDigitAndSymbolsinMiddle(final String password){
			final int passwordLength = password.length();
			int digitAndSymbolsinMiddle = 0;
			for (int i = 0; i < passwordLength; i++) {
				if ((i >= 1) && (i < (passwordLength - 1))) {
					if (!(StringUtils.isAlpha(String.valueOf(password.charAt(i))))) {
						digitAndSymbolsinMiddle++;
					}
				}
			}
			return digitAndSymbolsinMiddle;
		}

		/**
		 * isAlpha on a one-character string tests whether that character is a letter.
		 */
		private static int getAlphabetics(final String password){
			final int passwordLength = password.length();
			int alphabeticsCount = 0;
			for (int i = 0; i < passwordLength; i++) {
				if ((StringUtils.isAlpha(String.valueOf(password.charAt(i))))) {
					alphabeticsCount++;
				}
			}
			return alphabeticsCount;
		}

		/**
		 * The run counter resets on any non-uppercase character and is held at 1 after reaching 2,
		 * so each uppercase after the first in a run adds one: "ABCd" gives 2.
		 */
		private static int getConsecutiveUppercaseLetter(final String password){
			final int passwordLength = password.length();
			int upperCaseCounter = 0, consecutiveUppercase = 0;

			for (int i = 0; i < passwordLength; i++) {
				if (Character.isUpperCase(password.charAt(i))) {
					upperCaseCounter++;
					// Start by first consecutive char
					if (upperCaseCounter == 2) {
						// Decrease by one because
						// we want only consecutive
						upperCaseCounter--;
						consecutiveUppercase++;
					}
				}
				else {
					// Clear the counter.
					upperCaseCounter = 0;
				}
			}
			return consecutiveUppercase;
		}

		/**
		 * For each character, every other equal position j adds length/|j-i|; when a character has
		 * a repeat, the running total is divided by the characters not yet counted as repeated and
		 * rounded up. The total carries across iterations: "aa" gives 2 after the first character
		 * and ceil(2+2)=4 after the second.
		 */
		private static double getRepeatCharacters(final String password) {
			final double passwordLength;
			double lettersCounter = 0, repeatCounter = 0;
			boolean repeatedChar = false;
			passwordLength = password.length();

			for (int i = 0; i < passwordLength; i++) {
				repeatedChar = false;
				for (int j = 0; j < passwordLength; j++) {
					if ((password.charAt(j) == password.charAt(i)) && (i != j)) {
						repeatedChar = true;
						// j-i is negative when the match lies before i, hence the absolute value.
						lettersCounter += Math.abs(passwordLength / (j - i));
					}
				}
				if (repeatedChar) {
					repeatCounter++;
					final double uniqueCharracters = passwordLength - repeatCounter;
					// Once every character has been counted as repeated the divisor is zero, so
					// the total is only rounded up.
					if (uniqueCharracters != 0) {
						lettersCounter = Math.ceil(lettersCounter / uniqueCharracters);
					}
					else {
						lettersCounter = Math.ceil(lettersCounter);
					}
				}
			}
			return lettersCounter;
		}

		private static int getConsecutiveLowercaseLetter(final String password){
			final int passwordLength = password.length();
			int lowerCaseCounter = 0, consecutiveLowercase = 0;

			for (int i = 0; i < passwordLength; i++){
				if (Character.isLowerCase(password.charAt(i))){
					lowerCaseCounter++;
					// Start by first consecutive char
					if (lowerCaseCounter == 2){
						// Decrease by one because
						// we want only consecutive
						lowerCaseCounter--;
						consecutiveLowercase++;
					}
				}
				else {
					// Clear the counter.
					lowerCaseCounter = 0;
				}
			}
			return consecutiveLowercase;
		}

		/**
		 * "123" gives 2, by the same counting as the uppercase helper.
		 */
		private static int getConsecutiveDigits(final String password){
			final int passwordLength = password.length();

			int digitsCounter = 0, consecutiveDigits = 0;

			for (int i = 0; i < passwordLength; i++) {
				if (Character.isDigit(password.charAt(i))) {
					digitsCounter++;
					// Start by first consecutive char
					if (digitsCounter == 2) {
						// Decrease by one because
						// we want only consecutive
						digitsCounter--;
						consecutiveDigits++;
					}
				}
				else {
					// Clear the counter.
					digitsCounter = 0;
				}
			}
			return consecutiveDigits;
		}

		/**
		 * The password is uppercased first so "bC" counts as ascending; non-letters leave
		 * lastLetter and the counter untouched, so "ab1c" still yields one triple.
		 */
		private static int getSequentialLetters(String password){
			final int passwordLength = password.length();

			int lettersCounter = 0, sequentialLetter = 0;
			password = password.toUpperCase();
			int lastLetter = - 1;
			for (int i = 0; i < passwordLength; i++) {
				if ((StringUtils.isAlpha(String.valueOf(password.charAt(i))))) {
					if (lastLetter != -1) {
						// Ascending means consecutive char codes. A counter reaching 3 is held at
						// 2, so each further step adds one triple: "ABCD" gives 2.
						if (((lastLetter + 1) == password.charAt(i))) {
							lastLetter = password.charAt(i);
							lettersCounter++;
							// Start by first consecutive char
							if (lettersCounter == 3) {
								lettersCounter--;
								sequentialLetter++;
							}
						}
						else {
							lastLetter = password.charAt(i);
							// Clear the counter.
							lettersCounter = 1;
						}
					}
					else {
						lastLetter = password.charAt(i);
						// Clear the counter.
						lettersCounter = 1;
					}
				}
			}
			return sequentialLetter;
		}

		/**
		 * Unlike the letter helper, any non-digit resets the run: "1234" gives 2, "12a3" gives 0.
		 */
		private static int getSequentialNumbers(String password){
			final int passwordLength = password.length();
			int numbersCounter = 0, sequentialCounter = 0;
			int lastNumber = - 1;
			for (int i = 0; i < passwordLength; i++) {
				if (Character.isDigit(password.charAt(i))) {
					if (lastNumber != -1) {
						if (((lastNumber + 1) == password.charAt(i))) {
							lastNumber = password.charAt(i);
							numbersCounter++;
							// Start by first consecutive char
							if (numbersCounter == 3) {
								numbersCounter--;
								sequentialCounter++;
							}
						}
						else {
							lastNumber = password.charAt(i);
							// Clear the counter.
							numbersCounter = 1;
						}
					}
					else {
						lastNumber = password.charAt(i);
						// Clear the counter.
						numbersCounter = 1;
					}
				}
				else {
					lastNumber = - 1;
					// Clear the counter.
					numbersCounter = 0;
				}
			}
			return sequentialCounter;
		}

		/**
		 * Symbols are characters that are neither digits nor letters, compared by char code, so
		 * "#$%" (codes 35, 36, 37) gives 1; a digit or letter resets the run.
		 */
		private static int getSequentialSymbols(String password){
			final int passwordLength = password.length();

			int symbolsCounter = 0, sequentialCounter = 0;
			int lastSymbol = - 1;
			for (int i = 0; i < passwordLength; i++) {
				if (!(Character.isDigit(password.charAt(i))) && !(StringUtils.isAlpha(String.valueOf(password.charAt(i))))) {
					if (lastSymbol != -1) {
						if (((lastSymbol + 1) == password.charAt(i))) {
							lastSymbol = password.charAt(i);
							symbolsCounter++;
							// Start by first consecutive char
							if (symbolsCounter == 3) {
								symbolsCounter--;
								sequentialCounter++;
							}
						}
						else {
							lastSymbol = password.charAt(i);
							// Clear the counter.
							symbolsCounter = 1;
						}
					}
					else {
						lastSymbol = password.charAt(i);
						// Clear the counter.
						symbolsCounter = 1;
					}
				}
				else {
					lastSymbol = - 1;
					// Clear the counter.
					symbolsCounter = 0;
				}

			}
			return sequentialCounter;
		}
	}

	@Override
	public boolean validate(final String password) throws PasswordException {
		final PasswordUtility.Threshold message = PasswordStrengthChecker.checkPasswordStrength(password);
		// Enum compareTo uses declaration order, so with GOOD_PASSWORD configured a WEAK_PASSWORD
		// rating throws, while an equal or stronger rating passes.
		if (passwordStrongThreshold.compareTo(message) > 0){
			throw new PasswordException(PasswordException.PasswordMessage.PASSWORD_IS_WEAK);
		}
		return true;
	}
}
