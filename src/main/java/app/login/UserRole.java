/*
 * Lists user roles, each with a short code, a description and a level from 0 to 3. Lookups by code
 * or by description scan every constant and return null when nothing matches, and higher picks the
 * role with the larger level.
 */
package app.login;

public enum UserRole
{
    SystemAdministrator			("SA", "SystemAdministrator", 3),
    InstanceAdministrator		("IA", "InstanceAdministrator", 3),
    MCAdministrator				("TCA","MobileClientAdministrator", 3),
    MCApplicationAdministrator	("SCA","ApplicationAdministrator", 3),
    MCApplicationDeveloper		("SCD","ApplicationDeveloper", 2),
    MobileClientUser			("TCU", "MobileClientUser", 1),
	PasswordChangeOnly			("PCO", "PasswordChangeOnly", 0);

    private String code;
    private String description;
    private int level;

	private UserRole(String code, String description, int level)
	{
		this.code = code;
		this.description = description;
		this.level = level;
	}

	private String getCode()
	{
		return code;

	}

	private int getLevel()
	{
		return level;
	}
	public String getDescription()
	{
		return description;

	}

	/**
	 * The comparison is case-sensitive, so "sa" is not a valid code.
	 */
	public static boolean isValidRole(String code)
	{
		for (UserRole item : UserRole.values())
		{
			if (item.getCode().equals(code))
				return true;
		}
		return false;
	}

	public static UserRole fromDescription(String description)
	{
		for (UserRole item : UserRole.values())
		{
			if (item.getDescription().equals(description))
				return item;
		}
		return null;
	}

	public static UserRole fromCode(String code)
	{
		for (UserRole item : UserRole.values())
		{
			if (item.getCode().equals(code))
				return item;
		}
		return null;
	}
	
	/**
	 * Ties go to r2, so higher(SystemAdministrator, InstanceAdministrator), both at level 3,
	 * returns InstanceAdministrator. A null argument throws NullPointerException.
	 */
	public static UserRole higher(UserRole r1, UserRole r2)
	{
		if(r1.getLevel()>r2.getLevel())
			return r1;
		
		return r2;
	}
}
