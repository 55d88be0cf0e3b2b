package app.cache.list;

import app.comm.status.MessageType2;
import app.login.ClientSession;
import app.login.LoginValidator;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Represents the roles definition file required for handling application
 * security.<br>
 * 
 * This class contains the list of role assignments that were
 * downloaded for quick access by the application upon login.
 * 
 * 
 * @see ProfileCacheBase
 */
public final class RolesFile extends ProfileCacheBase
{
    /**
     * Maps a role name to its login ID prefixes, each built by loadLines in the form
     * prefix+token+.
     */
    private Hashtable<String, String[]> roles;

    /**
     * Constructs a RolesFile instance.
     */
    public RolesFile(ClientSession session)
    {
        super("Roles.dat", MessageType2.GetRolesFileDateTime, false, MessageType2.GetRolesFile, true, session);
    }

    /**
     * Gets a value indicating whether a user with the specified login ID is
     * allowed the specified role(s).
     * 
     * @param loginID
     *            the login ID of the user to evaluate.
     * @param userRoles
     *            the roles to validate.
     * @return true if the user via login ID is allowed the specified role(s),
     *         false if not.
     */
    public boolean isAllowed(String loginID, String[] userRoles)
    {
        boolean allowed = false;
        // A map holding only *ALL allows every login, even when no roles are requested.
        if (this.roles.size() == 1 && this.roles.get("*ALL") != null)
			return true;

        // An empty map or null userRoles denies access. Role names are matched exactly, while
        // login ID and prefix are compared in lower case.
        if ((this.roles.size() > 0) && (userRoles != null))
        {
            loginID = loginID.toLowerCase();
            for (int i = 0; !allowed && i < userRoles.length; i++)
            {
                String[] patterns = this.roles.get(userRoles[i]);
                if (patterns != null)
                {
                    for (int j = 0; j < patterns.length; j++)
                    {
                    	
                        // For example, the line "ADMIN:ab~1~2" yields "ab+1+" and "ab+2+", so the
                        // login "AB+1+xyz" is allowed ADMIN.
                        if (loginID.startsWith(patterns[j].toLowerCase()))
                        {
                        	allowed = true;
                            break;
                        }
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadLines(String[] lines)
    {
        if (lines == null || lines.length == 0)
			return;

        // Decrypt the lines
        decryptLines(lines);

        String[] vals = new String[2];
        // The first line is a header whose value is kept as content only when its key is
        // LoginValidator.TABLE_TYPE. Lines from the second on are roles either way.
        if (StringUtils.splitIntoArray(lines[0], ':', vals) == 2 && LoginValidator.TABLE_TYPE.equals(vals[0]))
        {
            setContent(vals[1]);
        }

        // Add new roles from this file
        if (lines.length > 1)
        {
            // special case - server returned only *ALL role
            if (lines.length == 2 && lines[1].startsWith("*ALL"))
            {
                // Only a single role line starting with *ALL becomes the sole *ALL entry. *ALL
                // among other roles is parsed like any other role.
                roles.put("*ALL", new String[] { "*ALL" } );
                return;
            }
            
            for (int i = 1; i < lines.length; i++)
            {
                // Each line is split by colon: the first field is the role, the others are prefix lists
				ArrayList<String> userPrefixes = new ArrayList<String>();
                String[] prefixes = StringUtils.splitByChar(lines[i], ':');
                String role = prefixes[0];
                for (int ixPrefixes = 1; ixPrefixes < prefixes.length; ixPrefixes++)
                {
                    String[] tokens = StringUtils.splitByChar(prefixes[ixPrefixes], '~');
                    // A segment without "~" adds no prefix. Each further token is paired with the
                    // first one, and duplicates are dropped.
                    if (tokens.length > 1)
                    {
                        String rawPrefix = tokens[0];
                        for (int ixTokens = 1; ixTokens < tokens.length; ixTokens++)
                        {
                            StringBuffer sb = new StringBuffer();
                            sb.append(rawPrefix).append('+').append(tokens[ixTokens]).append('+');
                            if (!StringUtils.containsString(userPrefixes, sb.toString()))
                            {
                                userPrefixes.add(sb.toString());
                            }
                        }
                    }
                }
                String[] rolePrefixes = new String[userPrefixes.size()];
                userPrefixes.toArray(rolePrefixes);
                // A role repeated on a later line replaces the earlier prefixes.
                roles.put(role, rolePrefixes);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initState()
    {
        // Keeps the existing map object, emptied, when there is one.
        if (roles == null)
        {
        	roles = new Hashtable<String, String[]>();
        }
        else
        {
        	roles.clear();
        }
    }

}
