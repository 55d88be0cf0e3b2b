/*
 * Caches the per-user, secure Users.dat file as session info plus a list of users. Each load
 * decrypts the lines; the first feeds SessionInfo, whose date becomes the cached content, and each
 * later line that passes LoginValidator becomes a UserSession.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.login.LoginValidator;
import app.login.ClientSession;
import app.login.UserSession;
import java.util.ArrayList;
import java.util.Iterator;

public final class UserProfileCache extends ProfileCacheBase {
    private SessionInfo sessionInfo;
    private ArrayList<UserSession> users;

    public UserProfileCache(ClientSession settings) {
        super("Users.dat", MessageType2.GetUserFileDateTime, true, MessageType2.GetUserFile, true, settings);
    }

    @Override
    protected void loadLines(String[] lines) {
        // Resets itself, so state is rebuilt the same way whether called from the base loader or
        // from save.
        resetState();
        if (lines != null && lines.length != 0) {
            decryptLines(lines);
            this.sessionInfo.parse(lines[0]);
            setContent(this.sessionInfo.getDateTime());
            for (int i = 1; i < lines.length; i++) {
                if (LoginValidator.isValidLogin(lines[i])) {
                    UserSession u = new UserSession();
                    u.parseLine(lines[i]);
                    this.users.add(u);
                }
            }
        }
    }

    public UserSession findUser(String userId) {
        Iterator<UserSession> it = this.users.iterator();
        while (it.hasNext()) {
            UserSession u = it.next();
            // Linear search that returns the first matching login in file order, or null.
            if (u.getLoginId().equals(userId)) {
                return u;
            }
        }
        return null;
    }

    @Override
    protected void initState() {
        // Existing objects are reset rather than replaced, so a SessionInfo returned earlier by
        // getCacheFile reflects each reload.
        if (this.sessionInfo == null) {
            this.sessionInfo = new SessionInfo();
        } else {
            this.sessionInfo.reset();
        }
        if (this.users == null) {
            this.users = new ArrayList<>();
        } else {
            this.users.clear();
        }
    }

    public SessionInfo getCacheFile() {
        return this.sessionInfo;
    }

    public boolean loadFromFile() {
        // Reads no file; it only reports whether the parsed session info has a seat.
        return this.sessionInfo.getSeat() != null;
    }
}
