/*
 * Loads the device profile file through the shared profile cache base: the decrypted first line
 * may set the content, and the second line supplies the device names that containsEntry checks.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.login.ClientSession;
import app.login.LoginValidator;
import app.util.StringUtils;
import java.util.ArrayList;

public final class DeviceCache extends ProfileCacheBase
{
    private ArrayList<String> entries;
    
    public DeviceCache(final ClientSession clientSession) {
        super("Devices.dat", MessageType2.GetDeviceFileDateTime, false, MessageType2.GetDeviceFile, false, clientSession);
    }
    
    @Override
    protected void loadLines(final String[] lines) {
        // Lines are decrypted before parsing. A first line such as T:abc, where T equals
        // LoginValidator.TABLE_TYPE, splits into exactly two parts and sets the content to abc;
        // any other first line leaves the content unset.
        this.decryptLines(lines);
        final String[] parts = new String[2];
        if (lines.length > 0 && StringUtils.splitIntoArray(lines[0], ':', parts) == 2 && parts[0].equals(LoginValidator.TABLE_TYPE)) {
            this.setContent(parts[1]);
        }
        // The second line is split on '~' into entries, which must already exist; initState
        // allocates it.
        if (lines.length > 1) {
            StringUtils.splitIntoList(lines[1], '~', this.entries);
        }
    }
    
    public boolean containsEntry(final String s) {
        if (StringUtils.isEmpty(s)) {
            return false;
        }
        // Matching is exact and case-sensitive, using String.equals.
        if (this.entries.contains(s)) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void initState() {
        // Reuses the same list when it is already allocated, emptying it instead of replacing it.
        if (this.entries == null) {
            this.entries = new ArrayList<String>();
        }
        else {
            this.entries.clear();
        }
    }
}
