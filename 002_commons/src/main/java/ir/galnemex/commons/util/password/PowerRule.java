/*
 * Scores a password by adding points for length, mixed case, digits and symbols. It then subtracts
 * points for runs of one character class, ascending sequences and repeated characters, and maps
 * the score to a Threshold band. validate throws PASSWORD_IS_WEAK when that band ranks below the
 * configured threshold. The score is recomputed from scratch on each call by independent counting
 * helpers, so no state carries over between calls.
 */
package ir.galnemex.commons.util.password;

import org.apache.commons.lang.StringUtils;

public class PowerRule implements Rule {

	/**
	 * Lowest acceptable band. Because enum order is used, STRONG_PASSWORD accepts both
	 * STRONG_PASSWORD and VERY_STRONG_PASSWORD.
	 */
	PasswordUtility.Threshold passwordStrongThreshold;
	
	public PowerRule(PasswordUtility.Threshold threshold) {
		passwordStrongThreshold = threshold;
	}
	
	@Override
	public boolean validate(String password) throws PasswordException {
		PasswordUtility.Threshold message = passwordStrengthCheck(password);
		// compareTo is positive when the required band sits later in the enum than the computed
		// one. For example, a GOOD_PASSWORD threshold against a WEEK_PASSWORD result throws.
		if (passwordStrongThreshold.compareTo(message) > 0) {
			throw new PasswordException(PasswordException.PasswordMessage.PASSWORD_IS_WEAK);
		}
		return true;
	}

	/**
	 * Worked example for "abc". Length gives 12, letters-only subtracts 3, two adjacent lowercase
	 * pairs subtract 4, and the one sequence ABC subtracts 3. The total is 2, which is
	 * VERY_WEEK_PASSWORD.
	 */
	private  PasswordUtility.Threshold passwordStrengthCheck(String password) {
		PasswordUtility.Threshold result = null;
		int passwordLength = password.length();
		int passwordStrengthScore = 0;

		int consecutiveUppercase = getConsecutiveUppercaseLetter(password);
		int consecutiveLowercase = getConsecutiveLowercaseLetter(password);
		int consecutiveDigit = getConsecutiveDigits(password);

		int upperCaseLetters = getUppercaseLetters(password);
		int lowerCaseLetters = getLowercaseLetters(password);
		int digitCount = getDigits(password);
		int alphabetics = getAlphabetics(password);

		int digitAndSymbolsinMiddle = getDigitAndSymbolsinMiddle(password);
		int sequentialLetters = getSequentialLetters(password);
		int sequentialNumbers = getSequentialNumbers(password);
		int sequentialSymbols = getSequentialSymbols(password);
		// Symbols are whatever is neither a digit nor alphabetic, so spaces and punctuation both
		// count here.
		int symbols = passwordLength - digitCount - alphabetics;
		int repeatCharacters = (int) getRepeatCharacters(password);

		// Length
		passwordStrengthScore += (passwordLength * 4);

		// Uppercase contributions
		if (upperCaseLetters != 0) {
			// Adds two points for each character that is not uppercase, but only when at least one
			// uppercase letter exists. For example, length 8 with 2 capitals adds 12.
			passwordStrengthScore += ((passwordLength - upperCaseLetters) * 2);
		}

		// Lowercase contributions
		if (lowerCaseLetters != 0) {
			passwordStrengthScore += ((passwordLength - lowerCaseLetters) * 2);
		}

		// Digit contributions
		passwordStrengthScore += (digitCount * 4);

		// Middle digit and symbol contributions
		passwordStrengthScore += (digitAndSymbolsinMiddle * 2);

		// Symbol contributions
		passwordStrengthScore += (symbols * 6);

		// Deductions for letters only or digits only
		if (passwordLength == alphabetics) {
			// A password of only letters or only digits loses one point per character. The empty
			// string meets both tests but loses nothing, since its length is 0.
			passwordStrengthScore -= passwordLength;
		}
		if (passwordLength == digitCount) {
			passwordStrengthScore -= passwordLength;
		}

		// Deductions for consecutive uppercase letters
		passwordStrengthScore -= (consecutiveUppercase * 2);

		// Deductions for consecutive lowercase letters
		passwordStrengthScore -= (consecutiveLowercase * 2);
		
		// Deductions for consecutive digits
		passwordStrengthScore -= (consecutiveDigit * 2);

		// Deductions for sequential characters
		passwordStrengthScore -= (sequentialLetters * 3);
		passwordStrengthScore -= (sequentialNumbers * 3);
		passwordStrengthScore -= (sequentialSymbols * 3);

		// Deductions for repetitive characters
		passwordStrengthScore -= repeatCharacters;
		
		// Bands are 20 points wide: below 20, 20-39, 40-59, 60-79, and 80 or more. Together they
		// cover every int, so result is always set.
		if (passwordStrengthScore < 20) {
			result = PasswordUtility.Threshold.VERY_WEEK_PASSWORD;
		}

		if (passwordStrengthScore >= 20 && passwordStrengthScore < 40) {
			result = PasswordUtility.Threshold.WEEK_PASSWORD;
		}

		if (passwordStrengthScore >= 40 && passwordStrengthScore < 60) {
			result = PasswordUtility.Threshold.GOOD_PASSWORD;
		}

		if (passwordStrengthScore >= 60 && passwordStrengthScore < 80) {
			result = PasswordUtility.Threshold.STRONG_PASSWORD;
		}

		if (passwordStrengthScore >= 80) {
			result = PasswordUtility.Threshold.VERY_STRONG_PASSWORD;
		}

		return result;
	}

	// Utility Functions
	private int getUppercaseLetters(String password) {

		int passwordLength = password.length();
		int upperCaseLetters = 0;
		for (int i = 0; i < passwordLength; i++) {
			if (Character.isUpperCase(password.charAt(i))) {
				upperCaseLetters++;
			}
		}
		return upperCaseLetters;
	}

	private int getLowercaseLetters(String password) {

		int passwordLength = password.length();
		int lowerCaseLetters = 0;
		for (int i = 0; i < passwordLength; i++) {
			if (Character.isLowerCase(password.charAt(i))) {
				lowerCaseLetters++;
			}
		}
		return lowerCaseLetters;
	}

	private int getDigits(String password) {

		int passwordLength = password.length();
		int digits = 0;
		for (int i = 0; i < passwordLength; i++) {
			if (Character.isDigit(password.charAt(i))) {
				digits++;
			}
		}
		return digits;
	}

	private int getDigitAndSymbolsinMiddle(String password) {

		int passwordLength = password.length();
		int digitAndSymbolsinMiddle = 0;
		for (int i = 0; i < passwordLength; i++) {
			if (i >= 1 && i < (passwordLength - 1)) {
				// A one-character string passes isAlpha only for a letter. The first and last
				// characters are skipped and every other non-letter counts, so "a1!b" gives 2.
				if (!StringUtils.isAlpha(String.valueOf(password.charAt(i)))) {
					digitAndSymbolsinMiddle++;
				}
			}
		}
		return digitAndSymbolsinMiddle;
	}

	private int getAlphabetics(String password) {

		int passwordLength = password.length();
		int alphabeticsCount = 0;
		for (int i = 0; i < passwordLength; i++) {
			if (StringUtils.isAlpha(String.valueOf(password.charAt(i)))) {
				alphabeticsCount++;
			}
		}
		return alphabeticsCount;
	}

	private int getConsecutiveUppercaseLetter(String password) {

		int passwordLength = password.length();
		int upperCaseCounter = 0;
		int consecutiveUppercase = 0;
		for (int i = 0; i < passwordLength; i++) {
			// The counter drops back to 1 on reaching 2, so each adjacent uppercase pair counts
			// once. "ABC" gives 2, "AB" gives 1 and "AaB" gives 0.
			if (Character.isUpperCase(password.charAt(i))) {
				upperCaseCounter++;
				if (upperCaseCounter == 2) {
					upperCaseCounter--;
					consecutiveUppercase++;
				}
			} else {
				upperCaseCounter = 0;
			}
		}

		return consecutiveUppercase;
	}

	private static double getRepeatCharacters(String password) {
		double passwordLength = (double) password.length();
		double lettersCounter = 0;
		double repeatCounter = 0;
		boolean repeatedChar = false;

		for (int i = 0; i < passwordLength; i++) {
			repeatedChar = false;
			for (int j = 0; j < passwordLength; j++) {
				// Each matching pair adds length divided by their distance. For "aa", index 0 adds
				// 2/1 = 2; the total is then divided by the unique count 2-1 = 1 and rounded up,
				// giving 2.
				if (password.charAt(j) == password.charAt(i) && i != j) {
					repeatedChar = true;
					lettersCounter += Math.abs(passwordLength / (j - i));
				}
			}
			if (repeatedChar) {
				repeatCounter++;
				// Once every character has been seen as repeated, the unique count reaches 0 and
				// the total is only rounded up. Index 1 of "aa" adds another 2, so the result is
				// 4. The caller truncates the double to int.
				double uniqueCharracters = passwordLength - repeatCounter;
				if (uniqueCharracters != 0) {
					lettersCounter = Math.ceil(lettersCounter / uniqueCharracters);
				} else {
					lettersCounter = Math.ceil(lettersCounter);
				}
			}
		}
		return lettersCounter;
	}

	private int getConsecutiveLowercaseLetter(String password) {

		int passwordLength = password.length();
		int lowerCaseCounter = 0;
		int consecutiveLowercase = 0;
		for (int i = 0; i < passwordLength; i++) {
			// Uses the same pair counting as the uppercase helper, so "abc" gives 2.
			if (Character.isLowerCase(password.charAt(i))) {
				lowerCaseCounter++;
				if (lowerCaseCounter == 2) {
					lowerCaseCounter--;
					consecutiveLowercase++;
				}
			} else {
				lowerCaseCounter = 0;
			}
		}

		return consecutiveLowercase;
	}

	private int getConsecutiveDigits(String password) {

		int passwordLength = password.length();
		int digitsCounter = 0;
		int consecutiveDigits = 0;
		for (int i = 0; i < passwordLength; i++) {
			// Uses the same pair counting for digits, so "123" gives 2.
			if (Character.isDigit(password.charAt(i))) {
				digitsCounter++;
				if (digitsCounter == 2) {
					digitsCounter--;
					consecutiveDigits++;
				}
			} else {
				digitsCounter = 0;
			}
		}

		return consecutiveDigits;
	}

	private static int getSequentialLetters(String password) {
		int passwordLength = password.length();
		int lettersCounter = 0;
		int sequentialLetter = 0;
		// Uppercasing first makes mixed-case runs such as "aBc" count as a sequence.
		password = password.toUpperCase();
		// -1 means no previous letter yet. char values are never negative, so it cannot match a
		// real character.
		int lastLetter = -1;
		for (int i = 0; i < passwordLength; i++) {
			// Non-letters are skipped without resetting the run, so "a1b2c" still counts as the
			// sequence ABC.
			if (StringUtils.isAlpha(String.valueOf(password.charAt(i)))) {
				if (lastLetter != -1) {
					// Only ascending runs of consecutive char codes count. Each letter after the
					// second one in a run adds 1, so "abcd" gives 2 and "dcba" gives 0.
					if ((lastLetter + 1) == password.charAt(i)) {
						lastLetter = password.charAt(i);
						lettersCounter++;
						if (lettersCounter == 3) {
							lettersCounter--;
							sequentialLetter++;
						}
					} else {
						lastLetter = password.charAt(i);
						lettersCounter = 1;
					}
				} else {
					lastLetter = password.charAt(i);
					lettersCounter = 1;
				}
			}
		}
		return sequentialLetter;

	}

	private static int getSequentialNumbers(String password) {

		int passwordLength = password.length();
		int numbersCounter = 0;
		int sequentialCounter = 0;
		int lastNumber = -1;
		for (int i = 0; i < passwordLength; i++) {
			// Unlike the letter helper, any non-digit resets the run. "12a3" gives 0, while "1234"
			// gives 2.
			if (Character.isDigit(password.charAt(i))) {
				if (lastNumber != -1) {
					if ((lastNumber + 1) == password.charAt(i)) {
						lastNumber = password.charAt(i);
						numbersCounter++;
						if (numbersCounter == 3) {
							numbersCounter--;
							sequentialCounter++;
						}
					} else {
						lastNumber = password.charAt(i);
						numbersCounter = 1;
					}
				} else {
					lastNumber = password.charAt(i);
					numbersCounter = 1;
				}
			} else {
				lastNumber = -1;
				numbersCounter = 0;
			}
		}

		return sequentialCounter;

	}

	private static int getSequentialSymbols(String password) {

		int passwordLength = password.length();
		int symbolsCounter = 0;
		int sequentialCounter = 0;
		int lastSymbol = -1;
		for (int i = 0; i < passwordLength; i++) {
			// Symbol runs are scored like digit runs, and any digit or letter resets the run. For
			// example, "()*" has the consecutive codes of its three characters and gives 1.
			if (!Character.isDigit(password.charAt(i))
					&& !StringUtils.isAlpha(String.valueOf(password.charAt(i)))) {
				if (lastSymbol != -1) {
					if ((lastSymbol + 1) == password.charAt(i)) {
						lastSymbol = password.charAt(i);
						symbolsCounter++;
						if (symbolsCounter == 3) {
							symbolsCounter--;
							sequentialCounter++;
						}
					} else {
						lastSymbol = password.charAt(i);
						symbolsCounter = 1;
					}
				} else {
					lastSymbol = password.charAt(i);
					symbolsCounter = 1;
				}
			} else {
				lastSymbol = -1;
				symbolsCounter = 0;
			}
		}
		return sequentialCounter;
	}

}
