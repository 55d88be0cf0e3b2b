/*
 * Holds login credentials in four public fields; the constructor takes a userMode argument but
 * stores it nowhere.
 */
package app.login;

public class LoginInfo
{
	public String password;
	public String userName;
	public String companyCode;
	public String instanceCode;
	
	public LoginInfo(String userMode, String instanceCode, String companyCode, String password, String userName)
	{
		this.password = password;
		this.userName = userName;
		this.companyCode = companyCode;
		this.instanceCode = instanceCode;
	}
}
