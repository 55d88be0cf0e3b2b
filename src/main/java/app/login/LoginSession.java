/*
 * Holds the state of one serializable login: user name and password are fixed by the constructor,
 * while the token and an integer status are set later through setters and start as null and zero.
 */
package app.login;

import java.io.Serializable;

public class LoginSession implements Serializable {

    private String userName;
    private String password;
    private String token;
    
    private int status;
    
    
    public LoginSession(String userName, String password) {
        super();
        this.userName = userName;
        this.password = password;
    }
    public int getStatus()
    {
        return status;
    }
    public String getToken()
    {
	    return token;
    }
    public String getPassword()
    {
	    return password;
    }
	public String getUserName()
	{
		return userName;
	}
	public void setStatus(int status)
	{
		this.status=status;
	}
	public void setToken(String token)
	{
		this.token=token;
	}
}
