/*
 * Maps three authentication mode texts to enum constants and finds a constant by its text,
 * ignoring case.
 */
package app.login;

public enum AuthMode
{

    Advanced("ADVANCED"),
	Standard("STANDARD"),
	LDAP("LDAP");

    private String value;

    private AuthMode(String value)
    {
        this.value = value;
    }

    /**
     * Returns the first constant whose text equals the argument ignoring case; with no match,
     * including null input, the result is null.
     */
    public static AuthMode fromValue(String value)
    {
        for (AuthMode item : AuthMode.values())
        {
            if (item.getValue().equalsIgnoreCase(value))
                return item;
        }
        return null;
    }

    private String getValue()
    {
        return value;
    }
}
