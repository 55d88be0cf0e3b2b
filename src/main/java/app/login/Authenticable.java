/*
 * Declares a marker interface with no members, so implementing it adds nothing.
 */
package app.login;

public interface Authenticable
{
}
