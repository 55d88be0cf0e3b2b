/*
 * Declares a checked exception that carries only a message text.
 */
package app.login;

public class LoginException2 extends Exception {

    public LoginException2(String msg) {
        super(msg);
    }
    
}
