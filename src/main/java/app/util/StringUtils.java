/*
 * Static helpers for text: splitting on one or two delimiter characters, trimming a repeated
 * character from either end, padding, searching, {n} placeholder formatting, XML escaping, path
 * joining and filename checks, plus conversions between strings and UTF-16LE or UTF-8 bytes. The
 * class holds no state. Many methods are thin wrappers: formatInt and formatString build one
 * argument for format, trimSpaces chains the leading and trailing trims, padLeft and padRight fill
 * with spaces, and joinPath relies on replace. The byte conversion methods do not throw on
 * failure; they log at level 1 through Services.fileOptions.logError and return null.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StringUtils {


    /**
     * Splits at every occurrence and keeps empty pieces, so the result always has one more element
     * than there are delimiters: "a,,b," with ',' gives "a", "", "b", "" and an empty string gives
     * one empty element.
     */
    public static String[] splitByChar(String s, char splitterc) {
        int p0, p1;
        ArrayList<String> splitVals = new ArrayList<String>();
        p0 = 0;
        p1 = 0;
        while (true) {
            p1 = s.indexOf(splitterc, p0);
            if (p1 > -1)
                splitVals.add(s.substring(p0, p1));
            else
                break;

            p0 = p1 + 1;
        }
        // The piece after the last delimiter is added even when it is empty.
        splitVals.add(s.substring(p0));
        String[] result = new String[splitVals.size()];
        splitVals.toArray(result);
        return result;
    }


    /**
     * Splits only at the first occurrence: "key=a=b" with '=' gives "key" and "a=b". A null or
     * empty message, or one without the splitter, gives an empty list rather than a one-element
     * list.
     */
    public static ArrayList<String> splitFirst(String message, char splitter)
    {
        ArrayList<String> ret = new ArrayList<String>();
        if (isEmpty(message)) {
            return ret;
        }
        if (message.indexOf(splitter) == -1) {
            return ret;
        }
        ret.add(0, message.substring(0, message.indexOf(splitter)));
        ret.add(1, message.substring(message.indexOf(splitter) + 1));
        return ret;
    }


    /**
     * Only the first "{0}" in the message is replaced, because format handles each placeholder
     * once.
     */
    public static String formatInt(String message, int intValue)
    {
        String[] args =
                new String[] { String.valueOf(intValue) };
        return StringUtils.format(message, args);
    }


    /**
     * An empty string returns true because the loop never runs, and Character.isDigit also accepts
     * non-ASCII Unicode digits.
     */
    public static boolean isDigits(String s)
    {
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    public static String formatString(String message, String stringValue)
    {
        String[] args = new String[] { stringValue };
        return StringUtils.format(message, args);
    }


    public static String trimSpaces(String input)
    {
        return trimTrailingSpaces(trimLeadingSpaces(input));
    }


    public static String trimLeadingSpaces(String input)
    {
        return trimLeading(input, ' ');
    }


    public static String trimTrailingSpaces(String input)
    {
        return trimTrailing(input, ' ');
    }


    // Returns 0 for reserved device names, the index of the first invalid character, or -1.
    public static int findInvalidFileNameChar(String testString)
    {
        // Upper-casing with Locale.US keeps the reserved-name match independent of the default
        // locale. A reserved name is matched only when a dot follows it, as in "con.txt".
        String testUpper = testString.toUpperCase(Locale.US);
        if (testUpper.startsWith("CON.") ||
                testUpper.startsWith("PRN.") ||
                testUpper.startsWith("AUX.") ||
                testUpper.startsWith("NUL.") ||
                testUpper.startsWith("COM1.") ||
                testUpper.startsWith("COM2.") ||
                testUpper.startsWith("COM3.") ||
                testUpper.startsWith("COM4.") ||
                testUpper.startsWith("COM5.") ||
                testUpper.startsWith("COM6.") ||
                testUpper.startsWith("COM7.") ||
                testUpper.startsWith("COM8.") ||
                testUpper.startsWith("COM9.") ||
                testUpper.startsWith("LPT1.") ||
                testUpper.startsWith("LPT2.") ||
                testUpper.startsWith("LPT3.") ||
                testUpper.startsWith("LPT4.") ||
                testUpper.startsWith("LPT5.") ||
                testUpper.startsWith("LPT6.") ||
                testUpper.startsWith("LPT7.") ||
                testUpper.startsWith("LPT8.") ||
                testUpper.startsWith("LPT9.")) {
            return 0;
        }
        // Each character is searched for separately in this fixed order, so the result is the
        // first position of the earliest listed character present, not the lowest bad index:
        // "a*b<c" returns 3 for '<' rather than 1 for '*'.
        int p = testString.indexOf('<');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('>');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf(':');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('"');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('/');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('\\');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('|');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('?');
        if (p > -1) {
            return p;
        }
        p = testString.indexOf('*');
        if (p > -1) {
            return p;
        }
        // The int arguments are code points: 8 is backspace, 9 is tab and 0 is NUL.
        p = testString.indexOf(8);
        if (p > -1) {
            return p;
        }
        p = testString.indexOf(9);
        if (p > -1) {
            return p;
        }
        p = testString.indexOf(0);
        if (p > -1) {
            return p;
        }
        // Any other control character from 0 to 31 is caught by this scan, which returns its first
        // position.
        for (p = 0; p < testString.length(); ++p) {
            char c = testString.charAt(p);
            if (c >= 0 && c <= 31) {
                return p;
            }
        }
        return -1;
    }


    /**
     * Null-safe. A string made only of whitespace counts as not empty.
     */
    public static boolean isEmpty(String str)
    {
        return (str == null) || (str.length() == 0);
    }


    public static String trimChar(String s, char trimc)
    {
        return trimTrailing(trimLeading(s, trimc), trimc);
    }


    /**
     * Removes every leading copy of trimc: "--a-" with '-' gives "a-", and a string made only of
     * trimc gives "". When the first character differs, the same instance is returned.
     */
    public static String trimLeading(String s, char trimc)
    {
        int len;
        int p = 0;
        if (s.charAt(0) != trimc)
            return s;

        char[] val = s.toCharArray();
        len = s.length();

        while ((p < len) && (val[p] == trimc))
            p++;
        if (p > 0)
            return new String(val, p, len - p);
        else
            return s;
    }


    /**
     * Walks back from the last character while it equals trimc: "a--" stops at index 0 and returns
     * "a". If every character matches, p reaches -1 and the result is "". An empty string is
     * returned as it is.
     */
    public static String trimTrailing(String s, char trimc)
    {
        int len;
        int p = s.length();
        if (p == 0) {
            return s;
        }

        if (s.charAt(p -1) == trimc) {
            char[] val = s.toCharArray();
            len = s.length();
            --p;

            while ((p > -1) && (val[p] == trimc))
                p--;
            if ((p + 1) < len)
                return new String(val, 0, p + 1);
        }
        return s;
    }


    /**
     * Each new search starts one past the previous hit, so overlapping matches count: "aaa" with
     * "aa" finds 0, then 1, then nothing, and returns 1. A null or empty source or match returns
     * -1.
     */
    public static int lastIndexOfString(String source, String match)
    {
        int p = -1;

        if ((isEmpty(source)) || isEmpty(match)) {
            return -1;
        }

        int lastP = source.indexOf(match);
        while (lastP != -1) {
            try {
                p = lastP;
                lastP = source.indexOf(match, lastP + 1);
            } catch (Exception ignored) {
                break;
            }

        }
        return p;
    }

      /**
       * Encodes with the platform default charset, while fromBytes below decodes its input as
       * UTF-16LE.
       */
      public static byte[] toBytes(String value) {
        return value.getBytes();
    }

    public static String fromBytes(byte[] value) {
        return StringUtils.utf16LeBytesToString(value, 0, value.length);
    }


    /**
     * UTF-16LE output has no byte order mark, so "A" becomes two bytes. A null value throws inside
     * the try, so it is logged and null is returned.
     */
    public static byte[] toUtf16LeBytes(String value)
    {
        byte[] val = null;
        try
        {
            val = value.getBytes("UTF-16LE");
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in getUTF16LEBytes ", ex);
        }
        return val;
    }


    /**
     * offset and length count bytes. Out-of-range values are caught, logged and give null.
     * Malformed input, such as an odd trailing byte, is decoded with replacement characters rather
     * than failing.
     */
    public static String utf16LeBytesToString(byte[] buffer, int offset, int length) {
        String value = null;
        try {
            value = new String(buffer, offset, length, "UTF-16LE");
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in getStringFromUTF16LEBytes ", ex);
        }
        return value;
    }


    public static char[] bytesToChars(byte[] buffer) {
        return utf16LeBytesToChars(buffer, 0, buffer.length);
    }


    /**
     * A times of zero gives "". A negative times fails when the StringBuilder is created.
     */
    public static String repeatChar(char repeater, int times) {
        StringBuilder sb = new StringBuilder(times);
        for (int i = 0; i < times; ++i) {
            sb.append(repeater);
        }
        return sb.toString();
    }


    public static char[] utf16LeBytesToChars(byte[] buffer, int offset, int length) {
        char[] value = null;
        try {
            String s = new String(buffer, offset, length, "UTF-16LE");
            value = s.toCharArray();
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in getCharactersFromUTF16LEBytes ", ex);
        }
        return value;
    }


    /**
     * The result is exactly what Services.fileOptions.isControlChar returns for this char; no
     * other check is made here.
     */
    public static boolean isValidChar(char charCode) {
        return Services.fileOptions.isControlChar(charCode);
    }


    /**
     * A negative count fails when the array is allocated.
     */
    public static String fillString(char fillChar, int charCount) {
        if (charCount == 0) {
            return "";
        }
        char[] val = new char[charCount];
        Arrays.fill(val, fillChar);
        return new String(val);
    }


    /**
     * The end is clamped to the string length: ("hello", 2, 10) gives "llo". A start past the end
     * still throws.
     */
    public static String substringLength(String value, int start, int length)
    {
        int end = start + length;
        if (end >= value.length()) {
            return value.substring(start);
        }
        return value.substring(start, end);
    }


    /**
     * Whole values lose the ".0": 100.0 prints as "100.0", stripping the trailing zeros after the
     * dot leaves "100.", and then the dot is removed, giving "100". Other values keep
     * Double.toString form, and a null argument fails on unboxing.
     */
    public static String formatDouble(Double value) {
        if (value == Math.floor(value)) {
            return value.toString().replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        return value.toString();
    }


    public static String padLeft(String value, int charCount) {
        return padLeftChar(value, charCount, ' ');
    }


    /**
     * Right-aligns the value: ("7", 3, '0') gives "007". Values that are already long enough are
     * returned unchanged, not cut.
     */
    public static String padLeftChar(String value, int charCount, char padChar) {
        if (value.length() < charCount) {
            int rightPad = charCount - value.length();
            StringBuilder sb = new StringBuilder(charCount);
            for (int i = 0; i < rightPad; ++i) {
                sb.append(padChar);
            }
            sb.append(value);
            value = sb.toString();
        }
        return value;
    }


    /**
     * Runs one indexOf over the whole string for each test character and keeps the smallest hit:
     * "a.b,c" with ',' and '.' gives 1. An empty testChars returns -1.
     */
    public static int indexOfAny(String value, char[] testChars) {
        int p = -1;
        for (int i = 0; i < testChars.length; ++i) {
            int tp = value.indexOf(testChars[i]);
            if ((tp >= 0) && ((p == -1) || (tp < p))) {
                p = tp;
            }
        }
        return p;
    }


    /**
     * Scans forward one character at a time and stops at the first one that matches any test
     * character. A start outside the string, including any start on an empty string, returns -1.
     */
    public static int indexOfAnyFrom(String value, char[] testChars, int startIndex) {
        if (startIndex < 0 || startIndex > value.length() - 1) {
            return -1;
        }
        for (int p = startIndex; p < value.length(); ++p) {
            for (int i = 0; i < testChars.length; ++i) {
                if (value.charAt(p) == testChars[i]) {
                    return p;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the literal match, not a regex, at every non-overlapping position from left to
     * right: "aaa" with "aa" replaced by "b" gives "ba". If there is no match, the same instance
     * is returned.
     */
    public static String replace(String source, String match, String replace)
    {
        int mlen, index, p0, p1;

        index = source.indexOf(match);
        if (index == -1)
            return source;

        mlen = match.length();

        char[] sourceChars = source.toCharArray();
        StringBuilder result = new StringBuilder();

        p0 = 0;
        p1 = index;

        while (p1 != -1) {
            result.append(sourceChars, p0, p1 - p0);
            result.append(replace);
            p0 = p1 + mlen;
            p1 = source.indexOf(match, p0);
        }
        result.append(sourceChars, p0, sourceChars.length - p0);

        return result.toString();
    }


    /**
     * Both parts get backslashes turned into forward slashes, and one slash is added only when the
     * root lacks one: "C:\data" and "x\y.txt" give "C:/data/x/y.txt". An empty root returns the
     * tail alone.
     */
    public static String joinPath(String rootPath, String pathTail) {
        String root =  StringUtils.replace(rootPath, "\\", "/");
        String tail = StringUtils.replace(pathTail, "\\", "/");

        StringBuilder path = new StringBuilder();
        if (StringUtils.isEmpty(root)) {
            path.append(tail);
        } else {
            path.append(root);
            if (!root.endsWith("/")) {
                path.append("/");
            }
            path.append(tail);
        }
        return path.toString();
    }


    /**
     * Puts separators only between items, so there is none at either end. Null items are written
     * as "null" by StringBuilder.
     */
    public static String join(String separator, String[] items) {
        StringBuilder sb = new StringBuilder();
        if (items.length == 0) {
            return sb.toString();
        }
        sb.append(items[0]);
        for (int i = 1; i < items.length; ++i) {
            sb.append(separator);
            sb.append(items[i]);
        }
        return sb.toString();
    }


    /**
     * Gives -1 for an empty array.
     */
    public static int lastIndex(String[] items, int maxLength) {
        return items.length - 1;
    }


    /**
     * Copies by index until something throws. If dest is shorter, its slots are filled and the
     * rest of source is dropped without notice. A null array does nothing.
     */
    public static void copyArray(String[] source, String[] dest) {
        try {
            for (int i = 0; i < source.length; ++i) {
                dest[i] = source[i];
            }
        } catch (Exception ignored) {
        }
    }


    public static void copyBytes(byte[] source, byte[] dest) {
        copyBytesAt(source, dest, 0);
    }


    /**
     * Bytes that would land past the end of dest are dropped, and the ones already written stay in
     * place.
     */
    public static void copyBytesAt(byte[] source, byte[] dest, int offset) {
        try {
            for (int i = 0; i < source.length; ++i) {
                dest[i + offset] = source[i];
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * A null or empty encoding uses the platform default. An unknown encoding or a null string
     * returns 0: "abc" gives 6 in UTF-16LE.
     */
    public static int byteLength(String encoding, String s) {
        int len = 0;
        try {
            byte[] bytes;
            if (isEmpty(encoding)) {
                bytes = s.getBytes();
            } else {
                bytes = s.getBytes(encoding);

            }
            len = bytes.length;

        } catch (Exception ignored) {
        }
        return len;
    }


    /**
     * Decodes the whole buffer as UTF-16LE, then encodes it again as UTF-8. It returns null after
     * logging if either step fails.
     */
    public static byte[] utf16LeToUtf8(byte[] buffer) {
        byte[] value = null;
        try {
            value = new String(buffer, "UTF-16LE").getBytes("UTF-8");
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in convertUTF16LEToUTF8 ", ex);
        }
        return value;
    }


    /**
     * Same conversion as toUtf16LeBytes, and the same log text, but it reads the builder's current
     * contents.
     */
    public static byte[] builderToUtf16LeBytes(StringBuilder sb) {
        byte[] val = null;
        try
        {
            val = sb.toString().getBytes("UTF-16LE");
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Error in getUTF16LEBytes ", ex);
        }
        return val;
    }


    public static String escapeXml(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            // Each input character is handled once, so existing entities are escaped again: "&lt;"
            // becomes "&amp;lt;".
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Removes only one copy of the suffix: "a.txt.txt" with ".txt" gives "a.txt".
     */
    public static String removeSuffix(String value, String suffix)
    {
        if ((isEmpty(value)) ||
                (isEmpty(suffix)) ||
                (!value.endsWith(suffix))) {
            return value;
        }
        return value.substring(0, value.length() - suffix.length());
    }


    /**
     * Fills the caller's array and returns how many slots hold pieces. Slots after the last piece
     * are set to null: "a,b,c" into four slots gives a, b, c, null and returns 3. With too few
     * slots the rest is dropped, so "a,b,c" into two slots gives "a", "b" and loses "c".
     */
    public static int splitIntoArray(String s, char splitterc, String[] splitParts) {
        int p0 = 0, p1 = 0, p = 0;

        p1 = s.indexOf(splitterc);
        while (p1 > -1 && (p < splitParts.length)) {
            splitParts[p] = s.substring(p0, p1);
            ++p;
            p0 = p1 + 1;
            p1 = s.indexOf(splitterc, p0);

        }

        if (p < splitParts.length) {
            splitParts[p] = s.substring(p0);
            ++p;
            for (int i = p; i < splitParts.length; ++i) {
                splitParts[i] = null;

            }
        }
        return p;
    }


    // Replaces the placeholders {0}, {1}, ... with the given arguments.
    public static String format(String msg, String... args)
    {
        // Each index is searched for from the start of msg, but copying goes on from p0, so
        // placeholders must appear in ascending order. "{0} of {1}" with "3" and "5" gives "3 of
        // 5". Only the first copy of each placeholder is replaced, and a missing index is skipped.
        int count = args.length;
        StringBuilder sb = new StringBuilder();
        StringBuilder argIndex = new StringBuilder();

        int argLen, p0, p1;

        try {
            p0 = 0;
            for (int i = 0; i < count; ++i) {
                argIndex.setLength(0);
                argIndex.append('{');
                argIndex.append(i);
                argIndex.append('}');
                argLen = argIndex.length();
                p1 = msg.indexOf(argIndex.toString());
                if (p1 >= 0) {
                    String segment = msg.substring(p0, p1) + args[i];
                    sb.append(segment);
                    p0 = p1 + argLen;
                }
            }
            sb.append(msg.substring(p0));
        } catch (Exception ex) {
            // If placeholders are out of order, for example "{1}" before "{0}", the substring call
            // throws and the whole message comes back unformatted.
            sb.setLength(0);
            sb.append(msg);
        }
        return sb.toString();
    }


    /**
     * Splits at whichever of the two characters comes next: "a,b;c" with ',' and ';' gives a, b,
     * c. Empty pieces are kept, and the loop ends once neither character is found after p0.
     */
    public static String[] splitOnEither(String sourceStr, char splitc1, char splitc2) {
        ArrayList<String> splitStrs = new ArrayList<String>();

        int p0 = 0;
        int p1 = 0;
        int p2 = 0;

        while (p1 > -1) {
            p1 = sourceStr.indexOf(splitc1, p0);
            p2 = sourceStr.indexOf(splitc2, p0);

            if (p2 >= 0) {
                if (p1 < 0) {
                    p1 = p2;
                } else {
                    p1 = Math.min(p1, p2);
                }
            }
            if (p1 >= 0) {
                splitStrs.add(sourceStr.substring(p0, p1));
                p0 = p1 + 1;
            }
        }

        splitStrs.add(sourceStr.substring(p0));

        String[] result = new String[splitStrs.size()];
        splitStrs.toArray(result);
        return result;
    }

    /**
     * Splits like splitByChar but appends to the given list and keeps what it already holds. A new
     * list is made only when null is passed, and the list used is returned.
     */
    public static ArrayList<String> splitIntoList(String s, char splitterc, ArrayList<String> splitVals) {
        int p0, p1;
        p0 = 0;
        p1 = 0;

        if (splitVals == null) {
            splitVals = new ArrayList<String>();
        }
        while (true) {
            p1 = s.indexOf(splitterc, p0);
            if (p1 > -1)
                splitVals.add(s.substring(p0, p1));
            else
                break;

            p0 = p1 + 1;
        }

        splitVals.add(s.substring(p0));
        return splitVals;
    }


    /**
     * The match is exact and case-sensitive. A null searchStr gives false, but a null element in
     * the list throws.
     */
    public static boolean containsString(ArrayList<String> stringList, String searchStr) {
        if (stringList == null) {
            return false;
        }

        for (String str: stringList) {
            if (str.equals(searchStr)) {
                return true;
            }
        }
        return false;
    }
    public static String padRight(String value, int charCount) {
        return padRightChar(value, charCount, ' ');
    }


    /**
     * Left-aligns the value: ("ab", 4, '.') gives "ab..". Longer values are returned unchanged.
     */
    public static String padRightChar(String value, int charCount, char padChar) {
        String result = value;
        if (value.length() < charCount)
        {
            int rightPad = charCount - value.length();
            StringBuilder sb = new StringBuilder(charCount);
            sb.append(value);
            for (int i = 0; i < rightPad; ++i) {
                sb.append(padChar);
            }
            result = sb.toString();
        }
        return result;
    }
}
