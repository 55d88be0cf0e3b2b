/*
 * Reads the Config.dat profile cache into session settings and a ThemeConfig menu. Lines are
 * decrypted and parsed by record key: a DT record sets the cached date returned by getContent, a
 * MENU record goes to the menu, and any other record may set server directories on the session. If
 * the decrypted pass yields no date, the raw lines are parsed a second time.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.device.CryptoHelper;
import app.login.ClientSession;
import app.util.StringUtils;

public class ConfigProfileCache extends ProfileCacheBase {
    /**
     * Set in initState, which the base constructor runs before this class's field initializers;
     * adding an initializer here would overwrite the loaded menu.
     */
    private ThemeConfig menu;

    public ConfigProfileCache(ClientSession settings) {
        super("Config.dat", MessageType2.GetConfigFileDateTime, false, MessageType2.GetConfigFile, false, settings);
    }

    /**
     * Scans every entry of the line, not just the first, so an SSD or SFD pair anywhere in it is
     * applied; entries with no value are skipped.
     */
    private void applySettings(String[][] lineData, ClientSession settings) {
        for (int i = 0; i < lineData.length; i++) {
            if (lineData[i].length > 1 && lineData[i][0] != null) {
                if ("SSD".equals(lineData[i][0])) {
                    settings.serverSigDir = lineData[i][1];
                } else if ("SFD".equals(lineData[i][0])) {
                    settings.serverFileDropDir = lineData[i][1];
                }
            }
        }
    }

    private void parseConfig(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            // Entries are separated by GS, key and values by US (or ':' as a fallback)
            String[] lineEntry = lines[i].split("\u001d");
            String[][] lineData = new String[lineEntry.length][];
            for (int j = 0; j < lineEntry.length; j++) {
                lineData[j] = lineEntry[j].split("\u001f");
                // No US separator was found, so the entry is split on ':' instead; for example
                // "SFD:drop" becomes {"SFD","drop"}.
                if (lineData[j].length == 1) {
                    lineData[j] = lineEntry[j].split(":");
                }
            }
            if (lineData.length > 0 && lineData[0].length > 0) {
                if ("DT".equals(lineData[0][0])) {
                    if (lineData[0].length > 1) {
                        setContent(lineData[0][1]);
                    }
                } else if ("MENU".equals(lineData[0][0])) {
                    this.menu.load(lineData, getSettings());
                } else {
                    applySettings(lineData, getSettings());
                }
            }
        }
    }

    @Override
    protected void loadLines(String[] lines) {
        String key = CryptoHelper.getSecretKey();
        String[] decrypt = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            decrypt[i] = CryptoHelper.decryptString(lines[i], key);
        }
        parseConfig(decrypt);
        // Fall back to the raw lines when the decrypted data had no date
        if (StringUtils.isEmpty(getContent())) {
            parseConfig(lines);
        }
    }

    @Override
    protected void initState() {
        // A new instance is made on each reset, so a menu obtained earlier from getCacheFile keeps
        // its old data.
        this.menu = new ThemeConfig();
    }

    public ThemeConfig getCacheFile() {
        return this.menu;
    }
}
