package com.brinetia.mobileclient.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Filename filter to match fixed patterns with optional wildcards. Can be
 * directly used within File.listFiles() and similar methods.
 */
public class WildcardFilenameFilter implements FilenameFilter {
    /**
     * In the pattern, ? stands for exactly one character and * for any run. accept matches
     * case-sensitively.
     */
    String pattern = new String();
    public WildcardFilenameFilter(String pattern) {
        this.pattern = pattern;
    }

    private static final char SEPARATOR = File.separatorChar;

    private static boolean matches(String str, String wildcard,
                                   boolean ignoreCase) {
        if (str == null && wildcard == null) {
            return true;
        }

        if (str == null || wildcard == null) {
            return false;
        }

        // Ignore case
        if (ignoreCase && (SEPARATOR == '\\')) {
            str = str.toLowerCase(Locale.US);
            wildcard = wildcard.toLowerCase(Locale.US);
        }

        String[] parts = splitPattern(wildcard);
        // Backtrack points: each entry holds the token index and the next offset where that
        // literal occurs again.
        Stack<int[]> stack = new Stack<int[]>();
        int offset = 0;
        int part = 0;
        boolean seenWildcard = false;
        do {
            if (stack.size() > 0) {
                int[] state = stack.pop();
                part = state[0];
                offset = state[1];
                // A popped state always follows a *, so the literal is searched for again rather
                // than anchored.
                seenWildcard = true;
            }

            for (; part < parts.length; part++) {
                if (parts[part].equals("?")) {
                    // ? consumes one character. Going past the end fails at startsWith or at the
                    // final length check.
                    offset++;
                    seenWildcard = false;
                    continue;
                } else if (parts[part].equals("*")) {
                    // If the last token is a *, then we fast-forward to the end
                    // of the string
                    if (part == parts.length - 1) {
                        offset = str.length();
                    }

                    seenWildcard = true;
                    continue;
                }

                if (seenWildcard) {
                    // After a *, the first occurrence of the literal is tried and the next
                    // occurrence is saved for retry.
                    offset = str.indexOf(parts[part], offset);

                    if (offset == -1) {
                        break;
                    }

                    int next = str.indexOf(parts[part], offset + 1);
                    if (next >= 0) {
                        stack.push(new int[]{part, next});
                    }
                } else {
                    if (!str.startsWith(parts[part], offset)) {
                        break;
                    }
                }

                offset += parts[part].length();
                seenWildcard = false;
            }

            // A match needs every token used and the whole string consumed. For "a*c" against
            // "abcbc", the c at 2 leaves "bc" over, and the saved c at 4 matches.
            if (part == parts.length && offset == str.length()) {
                return true;
            }
        } while (stack.size() > 0);

        return false;
    }

    public boolean accept(File dir, String name) {
        return matches(name, pattern, false);
    }

    /**
     * Splits the pattern into tokens, where a token is either an asterisk or a
     * question mark, or a sequence of characters that are neither asterisks nor
     * question marks. Note that if there are multiple asterisks in a row, they
     * will be coalesced.
     *
     * @param pattern the wildcard pattern
     * @return an array of the tokens in the pattern
     */
    static String[] splitPattern(String pattern) {
        // With no wildcards the whole pattern is one literal and must equal the name.
        if (pattern.indexOf("?") == -1 && pattern.indexOf("*") == -1) {
            return new String[]{pattern};
        }

        char[] chars = pattern.toCharArray();
        List<String> strings = new ArrayList<String>();
        StringBuilder tmp = new StringBuilder();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '?' && chars[i] != '*') {
                tmp.append(chars[i]);
            } else {
                if (tmp.length() != 0) {
                    strings.add(tmp.toString());
                    tmp.setLength(0);
                }

                if (chars[i] == '?') {
                    strings.add("?");
                } else {
                    // A * is skipped after another *, so "a**b" becomes ["a","*","b"].
                    if (strings.size() == 0
                            || (i > 0 && !strings.get(strings.size() - 1).equals("*"))) {
                        strings.add("*");
                    }
                }
            }
        }

        if (tmp.length() != 0) {
            strings.add(tmp.toString());
        }

        return strings.toArray(new String[0]);
    }
}
