package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules every message text and storage path is built with. */
public class StringUtilsTest {

    @Test
    public void formatFillsPlaceholdersInOrder() {
        assertEquals("3 of 5", StringUtils.format("{0} of {1}", "3", "5"));
        assertEquals("Loading Item7", StringUtils.formatString("Loading {0}", "Item7"));
        // an index with no placeholder is skipped; placeholders out of order leave the text as it is
        assertEquals("no args", StringUtils.formatString("no args", "x"));
        assertEquals("{1} before {0}", StringUtils.format("{1} before {0}", "a", "b"));
    }

    @Test
    public void splittingKeepsEmptyFields() {
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.splitByChar("a,,b,", ','));
        String[] parts = new String[2];
        assertEquals(2, StringUtils.splitIntoArray("key~value~more", '~', parts));
        assertArrayEquals(new String[] {"key", "value"}, parts);
    }

    @Test
    public void joinPathUsesForwardSlashes() {
        assertEquals("a/b/c", StringUtils.joinPath("a\\b", "c"));
        assertEquals("a//b", StringUtils.joinPath("a/", "/b"));
        assertEquals("c", StringUtils.joinPath("", "c"));
    }
}
