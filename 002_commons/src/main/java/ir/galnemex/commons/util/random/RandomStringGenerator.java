/*
 * Builds strings of a requested length by drawing each character independently and uniformly from
 * a private copy of the given alphabet with SecureRandom; a length of 0 gives an empty string.
 */
package ir.galnemex.commons.util.random;

import java.security.SecureRandom;
import java.util.Arrays;

public class RandomStringGenerator {

    private final char[] charSet;
    private final SecureRandom secureRandom = new SecureRandom();

    public RandomStringGenerator(char[] charSet) {
        this.charSet = Arrays.copyOf(charSet, charSet.length);
    }

    private char nextChar() {
        return charSet[secureRandom.nextInt(charSet.length)];
    }

    public String next(int n) {
        char[] c = new char[n];
        for (int i = 0; i < n; i++) {
            c[i] = nextChar();
        }
        return new String(c);
    }

}
