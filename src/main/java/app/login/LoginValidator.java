/*
 * Validates login strings and passwords. A login string is a list of KEY:value entries joined by a
 * delimiter that parseKeyValues picks. isValidLogin counts the entries and returns a boolean,
 * while checkLogin reports failures as a LoginException carrying a message looked up by key.
 * isUserMatch and validateLogin compare a supplied password with a stored user record through
 * passwordMatches. An instance carries a license role, and isActionAllowed uses it to decide which
 * user commands are permitted.
 */
package app.login;

import app.comm.status.ProtocolUtil;
import app.engine.AppDefinition;
import app.marker.Messages;
import app.scanner.FieldSplitter;
import app.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public final class LoginValidator extends UserSession
{

	public static String TABLE_TYPE = "DT";

	protected static String DATE_FORMAT = "yyyyMMdd";

	public LoginValidator()
	{
	}

    // Returns the protocol delimiter when the text starts with it, '~' otherwise.
    public static char parseKeyValues(String str)
    {
        char delim;
        if (str.startsWith(String.valueOf(ProtocolUtil.getDelimiter())))
        {
           delim=ProtocolUtil.getDelimiter();
        }
        else
        {
          delim='~';  
        }
        
        return delim;
    }
    
	public static boolean isValidLogin(String login)
	{
		ArrayList<String> sublogin;
		ArrayList<String> loginList;
		String currentValue;
		int passwordCnt    = 0;
		int userIdCnt      = 0;
		int roleCodeCnt    = 0;
		int cntValueName=0;
		char delim=0x7f;
			
        try
        {
            
            delim=parseKeyValues(login);
            
			// Empty entries in the split result are skipped below.
			loginList = AppDefinition.splitFields(login ,delim);
			for (int i = 0; i < loginList.size(); i++)
			{
				currentValue = loginList.get(i);

				if(StringUtils.isEmpty(currentValue)) 
					continue;

				// A bare P: entry is counted here because entries that split into fewer than two
				// fields are ignored further down.
				if(currentValue.equals("P:"))
				{
					passwordCnt++;
					continue;
				}

				sublogin = AppDefinition.splitFields(currentValue, ':');
				// Entries without a value after the colon, and keys other than U, P, R and NU, add
				// to no count.
				if (sublogin.size() > 1)
				{
					if(sublogin.get(0).equals("U"))
					{
						userIdCnt++;
						continue;
					}

					if(sublogin.get(0).equals("P"))
					{
						passwordCnt++;
						continue;
					}

					if(sublogin.get(0).equals("R"))
					{
						// Only role codes that UserRole knows are counted; an unknown R entry is
						// skipped and does not fail the login.
						if (UserRole.isValidRole(sublogin.get(1)))
							roleCodeCnt++;
						continue;
					}

					if(sublogin.get(0).equals("NU"))
					{
					    cntValueName++;
						continue;
					}

				}
			}
			// Requires exactly one U and one NU entry, at most one password entry and at least one
			// valid role. For example, U:a, R:SA and NU:b pass with no password, but adding U:c
			// fails.
			if (userIdCnt == 1 && passwordCnt <= 1 && cntValueName == 1 &&  roleCodeCnt != 0)
				return true;
		}
		catch (Exception ex)
		{
		}
		// A null login throws in parseKeyValues, and that exception also ends here as false.
		return false;
	}

	public static void checkLogin(String login) throws LoginException
	{
		ArrayList<String> data;

		boolean hasLogin = false;
		boolean hasPassword = false;
		boolean hasUser = false;
		boolean hasRole = false;
		char delim = 0x7f;
		try
		{
		    delim=parseKeyValues(login);
	
			String[] logArr = StringUtils.splitByChar(login,delim);

			data = new ArrayList<String>(Arrays.asList(logArr));
			FieldSplitter fs = new FieldSplitter(data, ':');
			
			// FieldSplitter yields one key and value per entry; keys other than U, P, R and LI are
			// ignored.
			while (fs.next())
			{
				if (fs.getKey().equals("U"))
				{
					hasUser = true;
				}
				else if (fs.getKey().equals("P"))
					hasPassword = true;
				else if (fs.getKey().equals("R"))
				{
					if (UserRole.isValidRole(fs.getValue()))
						hasRole = true;
				}
				else if (fs.getKey().equals("LI"))
				{
					hasLogin = true;
				}
			}

			// A U or LI entry plus a P entry is required. This check runs before the role check,
			// so a login that lacks both a user and a role reports LoginInvalid.
			if ((!hasUser && !hasLogin) || !hasPassword)
				throw new LoginException(Messages.getMessage("LoginInvalid"));

			if (!hasRole)
				throw new LoginException(Messages.getMessage("UserNotAuthorized"));
		}
		catch (LoginException ex)
		{
			// The exception is rethrown as it is, so the generic catch below does not replace its
			// specific message.
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other failure, such as a null login, is reported as LoginInvalid.
			throw new LoginException(Messages.getMessage("LoginInvalid"));
		}
	}

	/**
	 * With no license mode, or with PasswordChangeOnly, only ChangePassword is allowed. Every
	 * other role except MobileClientUser may run any command. MobileClientUser is refused the four
	 * device and output commands listed.
	 */
	public boolean isActionAllowed(UserCommand cmd)
	{

	    if (licenseMode==null || (licenseMode== UserRole.PasswordChangeOnly) )
	    {
	        return (cmd == UserCommand.ChangePassword);
	    }
	    
	    if (licenseMode!=UserRole.MobileClientUser)
	    {
	        return true;
	    }
	    
	    return !(cmd == UserCommand.ChangeDeviceName || cmd == UserCommand.Exit
				|| cmd == UserCommand.InitializeOutput || cmd == UserCommand.ChangeIPAddress);
	}

	public LoginValidator(String login, String password)
	{
		setUserId(login);
		this.password = password;

		// A new user therefore starts limited to ChangePassword until licenseMode is changed.
		this.licenseMode = UserRole.PasswordChangeOnly;
	}

	/**
	 * Looks the login up in the session's user cache. A stored password of P: means no password
	 * and is matched only by an empty supplied one; any other stored password must equal the
	 * supplied one. An unknown user or a mismatch appends the LoginInvalid text and returns false.
	 * ipAddress and systemIsNotInOpenState are not read.
	 */
	public static boolean isUserMatch(ClientSession session, String ipAddress, String login,
			String password, boolean systemIsNotInOpenState, StringBuffer msg)
	{
		UserSession tempUser;
		// A local buffer lets the append below run even when the caller passes null.
		StringBuffer message = (msg != null) ? msg : new StringBuffer();

		tempUser = session.getUserDataCache().getUser(login);
		if (tempUser != null)
		{
			if (tempUser.password.equals("P:"))
			{
				if (password.isEmpty())
					return true;
			}
			else
				if (passwordMatches(tempUser.password, password))
					return true;
		}
		message.append(Messages.getMessage(0,"LoginInvalid"));

		return false;
	}
	
	/**
	 * The login may match either the user id or the login id. The checks run in order, so a wrong
	 * login or password gives LoginInvalid before a missing license gives UserNotAuthorized.
	 */
	public static void validateLogin(String login, String password, UserSession user) throws LoginException
	{
		if (!login.equals(user.getUserId()) && !login.equals(user.getLoginId()))
			throw new LoginException(Messages.getMessage("LoginInvalid"));

		if (!passwordMatches(user.password, password))
			throw new LoginException(Messages.getMessage("LoginInvalid"));

		if (user.licenseMode == null)
			throw new LoginException(Messages.getMessage("UserNotAuthorized"));
	}

	/**
	 * Null on either side never matches. MessageDigest.isEqual compares the UTF-8 bytes, and its
	 * running time does not depend on where the arrays first differ.
	 */
	private static boolean passwordMatches(String expected, String supplied)
	{
		if (expected == null || supplied == null)
			return false;
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				supplied.getBytes(StandardCharsets.UTF_8));
	}

}
