/*
 * Maps the one-character code of a password-change failure to a message string; fromCode scans the
 * constants for the matching character.
 */
package app.login;

/**
 * Represents the details of an error related to changing password.
 */
public enum PasswordError {
    LdapPolicyProblem('0', "LDAPPolicyProblem"),
    PasswordTooShort('1', "PasswordTooShort"),
    PasswordTooRecent('2', "PasswordRecentlyUsed"),
    PasswordNotComplex('3', "PasswordNotComplex"),
    PasswordContainsSpace('4', "PasswordContainsSpaces"),
    ErrorAccessingDataSource('5', "ErrorAccessingDataSource"),
    OldPasswordInvalid('6', "OldPasswordInvalid"),
    LdapDataError('7', "LDAPDataError"),
    NoUserPermissionToChange('8', "NoPermissionToChange"),
    SslRequiredToChange('9', "SSLRequiredToChange");

    private PasswordError(char code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A linear search over the ten constants. It returns null rather than throwing for any code
     * outside '0' to '9', such as 'A', so callers must check the result before calling getMessage.
     */
    public static PasswordError fromCode(char code) {
        PasswordError[] values = values();
        PasswordError result = null;
        for (PasswordError e : values) {
            if (e.code == code) {
                result = e;
                break;
            }
        }
        return result;
    }

    public String getMessage() {
        return message;
    }

    private char code;
    private String message;
}
