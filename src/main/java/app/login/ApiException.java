package app.login;

/**
 * Checked exception carrying an error message.
 */
public class ApiException extends Exception {

    /**
     * Constructor.
     * @param message the error message.
     */
    public ApiException(String message) {
        // The message is kept by Exception and returned by getMessage().
        super(message);
    }
}
