package app.formula;

/**
 * <p>A UserField identifies a user attribute in the @_User system
 * variable.</p>
 * 
 */
public enum UserField {
    undefined("", 0),
    UserID("UserID", 1),
    LoginID("LoginID", 1);
    
    private String label;
	private int level;
    
    UserField(String label, int level) {
        this.label = label;
        this.level = level;
    }
    
    public String getLabel() {
        return this.label;
    }
    public int getLevel() {
        return this.level;
    }

    /**
     * Return the UserField associated with the specified label.  Labels
     * are case-insensitive.
     * @param label
     * @return a UserField
     */
    public static UserField fromLabel(String label) {
        UserField userField = UserField.undefined;
        for (UserField value : UserField.values()) {
            if (value.getLabel().equalsIgnoreCase(label)) {
                userField = value;
                break;
            }
        }
        return userField;
    }

}
