package app.cache.list;

import app.login.LicenseMode;
import app.util.StringUtils;

/**
 * Represents the currently logged in session.
 * 
 */
public class SessionInfo
{    
    /**
     * Keys of the "key:value" fields that parse accepts; any other key is ignored.
     */
    private static String DATE_TIME_KEY = "DT";
    private static String SEAT_KEY = "SEAT";
    private static String CLIENT_ID_KEY = "CID";
    private static String LANGUAGE_KEY = "LAN";
    
    private String dateTime;
    private LicenseMode seat;
    private String language;
    private String clientId;
    
    /**
     * Initializes a new instance of SessionInfo.
     */
    public SessionInfo()
    {
        reset();
    }
    
    /**
     * Resets the object.
     */
    protected void reset()
    {
        // Strings reset to empty rather than null, while seat stays null until parsed.
        dateTime = "";
        seat = null;
        language = "";
        clientId = "";
    }
    
    /**
     * Returns the client id of the currently logged in session.
     * 
     * @return the client id of the currently logged in session.
     */
    public String getClientId()
    {
        return clientId;
    }
    
    /**
     * Returns the language applicable  to the currently logged in user.
     * 
     * @return the language applicable  to the currently logged in user.
     */
    public String getLanguage()
    {
        return language;
    }
    
    /**
     * Returns the seat type applicable to the currently logged in user.
     * @return the seat type applicable to the currently logged in user.
     */
    public LicenseMode getSeat()
    {
        return seat;
    }
    
    /**
     * Returns the date time of the currently logged in session.
     *
     * @return the date time of the currently logged in session.
     */
    public String getDateTime()
    {
        return dateTime;
    }
    
    /**
     * Gets a value indicating whether the current session is invalid.
     * 
     * @return true if the current session is invalid, false if it is valid.
     */
    public boolean isDateTimeEmpty()
    {
        // parse resets every field when no date time is found, so an empty value here means
        // nothing was kept.
        return StringUtils.isEmpty(dateTime);
    }
    
    /**
     * Any exception from splitting yields null.
     */
    private static String[] splitFields(String fieldStr)
    {
        String[] keyVals = null;
        try
        {
            keyVals = StringUtils.splitByChar(fieldStr, '~');
        }
        catch(Exception e)
        {
            
        }
        return keyVals;
    }
    
    /**
     * Parses the specified string into a user record.
     * 
     * @param inp
     *            the input string to parse.
     */
    protected void parse(String inp)
    {
        // reset everything to emptiness
        reset();

        // split all values using the tilde character
        String keyVals[] = splitFields(inp);

        // Reused for each field. Fields with fewer than two ":" parts are skipped, and a repeated
        // key keeps its last value. For example, "DT:x~LAN:en" sets dateTime to "x" and language
        // to "en".
        String val[] = new String[2];
        // parse the key-values individually
        for (int i = 0; i < keyVals.length; i++)
        {
            // extract the key-value
            if (StringUtils.splitIntoArray(keyVals[i], ':', val) >= 2)
            {
                if (val[0].equals(DATE_TIME_KEY))
                {
                    this.dateTime = val[1];
                }
                else if (val[0].equals(SEAT_KEY))
                {
                    this.seat = LicenseMode.fromLabel(val[1]);
                }
                else if (val[0].equals(LANGUAGE_KEY))
                {
                    this.language = val[1];
                }
                else if (val[0].equals(CLIENT_ID_KEY))
                {
                    this.clientId = val[1];
                }
            }
        }

        // A record without DT is discarded entirely, even if other keys were read.
        if (StringUtils.isEmpty(this.dateTime))
        {
            reset();
        }
    }
}
