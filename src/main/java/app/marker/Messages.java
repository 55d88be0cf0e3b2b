/*
 * Two static PropertyCache tables back every lookup, and building a Messages instance replaces
 * both of them. Nothing here is kept per instance, so callers share whichever tables the latest
 * constructor made. lookup sits at the centre. The many methods below are aliases that pass
 * straight through to lookup, to getMessage, or to hasString.
 */
package app.marker;

import app.cache.list.PropertyCache;
import app.comm.status.MessageType2;
import app.login.ClientSession;

/**
 * The language tables served by the host and cached on the device: section 0 is the main table
 * (GetLangMainFile), section 2 the user table (GetLangUserFile). Lookups that take a section give
 * null for a missing key; those that take only a key read the main table and give "" instead.
 */
public class Messages {
    /**
     * The first PropertyCache argument for the main table; the user table gets USER_NAME.
     */
    private static final String MAIN_NAME = "LangMain";
    private static final String USER_NAME = "LangUser";

    /**
     * Both fields are null until the first constructor call.
     */
    public static PropertyCache messageSource;
    public static PropertyCache defaultSource;

    public Messages(ClientSession session) {
        // In each pair of MessageType2 values, the first is the table's date-time request and the
        // second is its file request.
        messageSource = new PropertyCache(MAIN_NAME, MessageType2.GetLangMainFileDateTime, MessageType2.GetLangMainFile, session);
        defaultSource = new PropertyCache(USER_NAME, MessageType2.GetLangUserFileDateTime, MessageType2.GetLangUserFile, session);
    }

    /**
     * The host answers in the session's language; until its tables arrive, those cached on the
     * device are read again for this session.
     */
    public static void loadLanguage(String language, ClientSession session) {
        // The language argument is not read here; making a new instance is what rebuilds both
        // caches.
        new Messages(session);
    }

    /**
     * Deletes the cached file of both tables, main first.
     */
    public static void clearMessages() {
        messageSource.deleteFile();
        defaultSource.deleteFile();
    }

    /**
     * Section 2 picks the user table; 0 and every other value, such as 1 or -1, fall through to
     * the main table. The result is null when that table has not been built yet.
     */
    public static String lookup(int section, String key) {
        PropertyCache table = (section == 2) ? defaultSource : messageSource;
        if (table == null) {
            return null;
        }
        return table.getValue(key);
    }

    /**
     * True only when lookup gives a non-null value, so an empty string counts as present.
     */
    public static boolean hasString(int section, String key) {
        return lookup(section, key) != null;
    }

    /**
     * When the main table gives null, defaultText is returned; with no tables built,
     * getMessage("x", "?") returns "?".
     */
    public static String getMessage(String key, String defaultText) {
        String text = lookup(0, key);
        return (text == null) ? defaultText : text;
    }

    /**
     * Every key-only alias below ends here, so a missing key or an unbuilt table comes back as "".
     */
    public static String get(String key) {
        return getMessage(key, "");
    }

    public static String getMessage(String key) { return get(key); }

    public static String getString(String key) { return get(key); }

    public static String getText(String key) { return get(key); }

    public static String text(String key) { return get(key); }

    /**
     * Both default-taking aliases go through getMessage(key, defaultText).
     */
    public static String getTextOrDefault(String key, String defaultText) { return getMessage(key, defaultText); }

    public static String getOrDefault(String key, String defaultText) { return getMessage(key, defaultText); }

    public static boolean contains(int section, String key) { return hasString(section, key); }

    /**
     * Every section-taking alias from here to the end returns lookup's result unchanged, null
     * included.
     */
    public static String get(int section, String key) { return lookup(section, key); }

    public static String getMessage(int section, String key) { return lookup(section, key); }

    public static String getString(int section, String key) { return lookup(section, key); }

    public static String getText(int section, String key) { return lookup(section, key); }

    public static String getLocalizedText(int section, String key) { return lookup(section, key); }

    public static String getIndexed(int section, String key) { return lookup(section, key); }

    public static String getIndexedText(int section, String key) { return lookup(section, key); }

    public static String getIndexedMessage(int section, String key) { return lookup(section, key); }

    public static String getScopedText(int section, String key) { return lookup(section, key); }

    public static String getLabel(int section, String key) { return lookup(section, key); }

    public static String getStringFor(int section, String key) { return lookup(section, key); }

    public static String getTextFor(int section, String key) { return lookup(section, key); }

    public static String getTextFrom(int section, String key) { return lookup(section, key); }

    public static String getMessageFor(int section, String key) { return lookup(section, key); }

    public static String lookupMessage(int section, String key) { return lookup(section, key); }

    public static String lookupString(int section, String key) { return lookup(section, key); }
}
