/*
 * Declares a package-private holder for the parts of a parsed login, including its separator.
 */
package app.login;

class ParsedLogin
{
	char separator;

	String user;

	String password;

	String company;

	String instance;

	String role;
}
