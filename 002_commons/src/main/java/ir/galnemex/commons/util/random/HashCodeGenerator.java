/*
 * Produces random codes from digits and uppercase letters whose last character is a check
 * character, and verifies such codes. A static block builds the 36-character alphabet and a
 * reverse lookup from each character to its position. A lazily created singleton draws random
 * characters from that alphabet and appends the check character that makes the sum of all
 * positions a multiple of 36.
 */
package ir.galnemex.commons.util.random;

import ir.galnemex.commons.util.containers.CollectionsUtil;
import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;

import java.util.ArrayList;
import java.util.List;

public class HashCodeGenerator {

    private static final int HASH_CODE_LENGTH = 40;
    private static final int RESET_PASSWORD_HASH_CODE_LENGTH = 60;
    private static char[] charSet;
    /**
     * Reverse lookup from a character's code to its position in charSet; only the slots for
     * '0'-'9' and 'A'-'Z' are filled, and every other slot stays 0.
     */
    private static int[] index = new int[1000];

    static {
        List<Character> charSetList = new ArrayList<>();
        for (char c = '0'; c <= '9'; c++) {
            charSetList.add(c);
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            charSetList.add(c);
        }
        charSet = CollectionsUtil.toArray_char(charSetList);
        for (int i = 0; i < charSet.length; i++) {
            index[charSet[i]] = i;
        }
    }

    private static final AbstractNotNullSynchronizedLazy<HashCodeGenerator> syn_instance;

    static {
        syn_instance = new AbstractNotNullSynchronizedLazy<HashCodeGenerator>() {
            public HashCodeGenerator create() {
                return new HashCodeGenerator();
            }
        };
    }

    private RandomStringGenerator stringGenerator = new RandomStringGenerator(charSet);

    private HashCodeGenerator() {
        super();
    }

    static public HashCodeGenerator getInstance() {
        return syn_instance.get();
    }

    public String next() {
        return createValid(stringGenerator.next(HASH_CODE_LENGTH - 1));
    }

    private String createValid(String s) {
        int v = 0;
        for (int i = 0; i < s.length(); i++) {
            v += index[s.charAt(i)];
            v %= charSet.length;
        }
        // Picks the position that brings the running sum to a multiple of 36; for "AB" the sum is
        // 10+11=21, so position 15 ('F') is appended, and a sum of 0 appends '0'.
        return s + charSet[(charSet.length - v) % charSet.length];
    }

    public boolean isValid(String s) {
        int v = 0;
        for (int i = 0; i < s.length(); i++) {
            // Characters beyond the lookup table count as 0 instead of throwing.
            v += s.charAt(i) < index.length ? index[s.charAt(i)] : 0;
            v %= charSet.length;
        }
        return v == 0;

    }

    public String nextResetHashCode() {
        return createValid(stringGenerator.next(RESET_PASSWORD_HASH_CODE_LENGTH - 1));
    }
}
