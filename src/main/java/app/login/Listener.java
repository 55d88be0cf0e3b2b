/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package app.login;

public interface Listener {
}
