package app.login;

import app.engine.AppDefinition;
import app.util.DateUtils;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Holds the details of a logged-in user.
 */
public class UserSession {

    /**
     * Creates an anonymous user.
     */
    public static UserSession createAnonymous(String clientIdentifier, String argIPAddress) {
        // The license mode is also added to acceptedModes, so hasLicenseMode(MobileClientUser) is
        // true. ipAddresses always has one entry, even when argIPAddress is null.
        UserSession session = new UserSession();

        // anonymousId
        session.userId = "*ANONYMOUS";
        session.clientId = clientIdentifier;
        session.licenseMode = UserRole.MobileClientUser;
        session.acceptedModes.add(session.licenseMode);
        session.ipAddresses = new String[] { argIPAddress };        
        return session;
    }

    /**
     * An LI entry wins over a U entry whatever their order. For "U:bob" and "LI:rob" the result is
     * "rob". Only entries that split into exactly two parts count. The result is null when neither
     * tag is present.
     */
    public static String parseUserId(String commandLine) {
        String id = null;
        String[] fields = StringUtils.splitByChar(commandLine, LoginValidator.parseKeyValues(commandLine));
        String[] field = new String[2];
        for (int i = 0; i < fields.length; i++) {

            if (StringUtils.splitIntoArray(fields[i], ':', field) == 2) {
                if ("LI".equals(field[0])) {
                    id = field[1];
                    break;
                }
            }
        }
        // no login id provided; find the regular user id
        if (id == null) {
            for (int i = 0; i < fields.length; i++) {
                if (StringUtils.splitIntoArray(fields[i], ':', field) == 2) {
                    if ("U".equals(field[0])) {
                        id = field[1];
                        break;
                    }
                }
            }            
        }

        return id;
    }

    /**
     * The group is matched exactly. The name is matched case-insensitively, because each inner map
     * uses CASE_INSENSITIVE_ORDER. The result is null for a missing group or name.
     */
    public String getKeyValue(String key, String name) {
        if (!keyValues.isEmpty()) {
            TreeMap<String, String> map = keyValues.get(key);
            if (map != null) {
                return map.get(name);
            }
        }
        return null;
    }

    /**
     * Returns the IP address that the user connected from.
     * @return the ipAddresses IP addresses that the user can connect from.
     */
    public String[] getIpAddresses() {
        return ipAddresses;
    }

    /**
     * Returns the client id of the running client app.
     * @return the clientId.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Sets the value for user field 2.
     * @param two user field 2.
     */
    public void setUserField2(String two) {
        this.userField2 = two;
    }

    /**
     * @return the licenseFeatures
     */
    public String getLicenseFeatures() {
        return licenseFeatures;
    }

    /**
     * @return the licenseName
     */
    public String getLicenseName() {
        return licenseName;
    }

    /**
     * @return the session information
     */
    public String getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Sets the user id of the user.
     * @param userId user id to set.
     */
    protected void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the email address of the user.
     * @return the userEmail the email of the user.
     */
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Returns the first name of the user.
     * @return the userFirstName first name of the user.
     */
    public String getUserFirstName() {
        return userFirstName;
    }

    /**
     * Returns the value stored as UserField1.
     * @return the userField1 value of user field 1.
     */
    public String getUserField1() {
        return userField1;
    }

    /**
     * Returns the value stored as UserField2.
     * @return the userField2 value of user field 2.
     */
    public String getUserField2() {
        return userField2;
    }

    /**
     * Returns the value stored as UserField3.
     * @return the userField3 value of user field 3.
     */
    public String getUserField3() {
        return userField3;
    }

    /**
     * Returns the value stored as UserField4.
     * @return the userField4 the value of user field 4.
     */
    public String getUserField4() {
        return userField4;
    }

    /**
     * Returns the value stored as UserField5.
     * @return the userField5 the value of user field 5.
     */
    public String getUserField5() {
        return userField5;
    }

    /**
     * Returns the user id of the user.
     * @return the userId user id of the user.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the last name of the user.
     * @return last name of the user.
     */
    public String getUserLastName() {
        return userLastName;
    }

    /**
     * Returns the phone number of the user.
     * @return the userPhone the phone number of the user.
     */
    public String getUserPhone() {
        return userPhone;
    }

    /**
     * Gets whether the user has license features
     */
    public boolean hasLicenseFeatures() {
        if (licenseFeatures != null && licenseFeatures.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets whether the user has an id
     */
    public boolean hasUserId() {
        if (userId != null && userId.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets whether the user has a license type
     */
    public boolean hasLicenseType() {
        // Only the exact text "None" means no license type. Any other value, including the initial
        // empty string, counts as having one.
        return licenseType.equals("None") ? false : true;
    }

    public boolean isExpired() {
        // A null expiration date never expires. Otherwise the session is expired only when
        // DateUtils.compareDates(now, expirationDate) returns exactly 1.
        return expirationDate == null ? false : DateUtils.compareDates(new Date(), expirationDate) == 1 ? true : false;
    }

    /**
     * Gets whether the user is using a web license
     */
    public boolean isWebLicense() {
        // The test is a case-insensitive substring match, so "WebPro" and "MOBILEWEB" both count
        // as web licenses.
        return licenseType.toUpperCase().contains("WEB");
    }

    /**
     * The expected form is group;key=value;... with the group first. A line with no pair after the
     * group is ignored. A later line for the same group replaces that group's whole map.
     */
    private void parseKeyValues(String line) {
        if (!StringUtils.isEmpty(line)) {
            try {
                ArrayList<String> fields = AppDefinition.splitFields(line, ';');
                // first is the name of the group
                if (fields.size() > 1) {
                    String group = fields.remove(0);
                    if (!StringUtils.isEmpty(group)) {
                        TreeMap<String, String> map = toKeyValueMap(fields);
                        keyValues.put(group, map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the login response (login id and user id).
     */
    public void parseLine(String responseLine) {
        // A null line is ignored. A parse failure is printed and swallowed, so fields set before
        // the failure keep their new values.
        if (responseLine != null) {
            try {
                String[] fields = StringUtils.splitByChar(responseLine, LoginValidator.parseKeyValues(responseLine));
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(fields));
                parseFields(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the value for user field 1.
     * @param one user field 1.
     */
    public void setUserField1(String one) {
        this.userField1 = one;
    }

    public String getLoginId() {
        return loginId;
    }

    /**
     * Sets the value for user field 3.
     * @param three user field 3.
     */
    public void setUserField3(String three) {
        this.userField3 = three;
    }

    /**
     * Sets the value for user field 4.
     * @param four user field 4.
     */
    public void setUserField4(String four) {
        this.userField4 = four;
    }

    /**
     * Sets the value for user field 5.
     * @param five user field 5.
     */
    public void setUserField5(String five) {
        this.userField5 = five;
    }

    /**
     * Returns a list of organizational units the user belongs to.
     * @return organizational units of this user belongs to.
     */
    public ArrayList<String> getOrganizationalUnits() {
        // This returns a new list, so changes by the caller do not touch the session.
        ArrayList<String> u = new ArrayList<String>();
        for (int i = 0; i < organizationalUnits.length; i++) {
            u.add(organizationalUnits[i]);
        }

        return u;
    }

    /**
     * Returns true if the specified type allowed for this user.
     * @param type allowed license type to check.
     * @return true if <code>type</code> is allowed; otherwise false.
     */
    public boolean hasLicenseMode(UserRole type) {
        return (acceptedModes == null) ? false : acceptedModes.contains(type);
    }

    /**
     * Returns true if the user has the specified role.
     * @param role role to be checked for membership.
     * @return true if the user has the role; otherwise false.
     */
    public boolean hasRole(String role) {
        return roles == null ? false : roles.contains(role);
    }

    /**
     * Returns a list of roles in which the user belongs to.
     * @return roles the user belongs to.
     */
    public String[] getRoles() {
        // This returns a new array copy. It is empty, never null, when there are no roles.
        String[] arr = roles == null ? new String[0] : new String[roles.size()];
        if (roles != null) {
            roles.toArray(arr);
        }
        return arr;
    }

    /**
     * Returns true if the user has access the the specified organizational unit.
     * @return true if the user can access the organizational unit; otherwise false.
     */
    public boolean hasOrganizationalUnit(String organizationalUnit) {
        boolean flag = false;
        if (organizationalUnits != null && organizationalUnit != null) {
            for (int i = 0; i < organizationalUnits.length; i++) {
                if (organizationalUnit.equals(organizationalUnits[i])) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * @return the userCompany
     */
    public String getUserCompany() {
        return userCompany;
    }

    /**
     * Roles, acceptedModes, keyValues and both arrays are shared by reference, not copied. A later
     * parseLine on either session adds roles and modes that both sessions see.
     */
    public void copyFrom(UserSession other) {
        this.loginId = other.loginId;
        this.userId = other.userId;
        this.password = other.password;
        this.expirationText = other.expirationText;
        this.expirationDate = other.expirationDate;
        this.userFirstName = other.userFirstName;
        this.userLastName = other.userLastName;
        this.userCompany = other.userCompany;
        this.userEmail = other.userEmail;
        this.userPhone = other.userPhone;
        this.clientId = other.clientId;
        this.userNotRequired = other.userNotRequired;
        this.licenseMode = other.licenseMode;
        this.roles = other.roles;
        this.organizationalUnits = other.organizationalUnits;
        this.userField1 = other.userField1;
        this.userField2 = other.userField2;
        this.userField3 = other.userField3;
        this.userField4 = other.userField4;
        this.userField5 = other.userField5;
        this.sessionInfo = other.sessionInfo;
        this.keyValues = other.keyValues;
        this.licenseType = other.licenseType;
        this.licenseName = other.licenseName;
        this.licenseFeatures = other.licenseFeatures;
        this.acceptedModes = other.acceptedModes;
        this.ipAddresses = other.ipAddresses;

    }

    /**
     * This returns the first unit, or "" when there are none. It never returns null.
     */
    public String getOrganizationalUnit() {
        if (organizationalUnits != null && organizationalUnits.length > 0) {
            return organizationalUnits[0];
        }
        return "";
    }

    /**
     * Each entry is key=value, and the value is unquoted. An entry that fails to split is skipped
     * after its stack trace is printed. Duplicate keys differ only in case: "A=1" then "a=2"
     * leaves one entry, key "A" with value "2".
     */
    private TreeMap<String, String> toKeyValueMap(ArrayList<String> list) {
        TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String s : list) {
            try {
                ArrayList<String> keyValue = AppDefinition.splitFields(s, '=');
                map.put(keyValue.get(0), AppDefinition.unquote(keyValue.get(1)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Each entry is TAG:value, and unknown tags are ignored. Later entries with the same tag
     * overwrite earlier ones. The exceptions are R and CR, which accumulate, and OU, which
     * collects within one call.
     */
    private void parseFields(ArrayList<String> list) {
        // get user and organization unit
        ArrayList<String> tempOUList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            // Null and empty entries are skipped before splitting.
            if (list.get(i) == null || list.get(i).length() <= 0) {
                continue;
            }
            ArrayList<String> fields = StringUtils.splitFirst(list.get(i), ':');
            if (fields.get(0).equals("U")) {
                userId = fields.get(1);
                // The login id falls back to the user id only while no login id is set yet. An LI
                // entry, before or after, takes precedence.
                if (loginId.isEmpty()) {
                    loginId = userId;
                }
            } else if (fields.get(0).equals("LI")) {
                loginId = fields.get(1);
            } else if (fields.get(0).equals("P")) {
                // A null password value is stored as "".
                password = fields.get(1) == null ? "" : fields.get(1);
            } else if (fields.get(0).equals("EX")) {
                // An unparseable date leaves the expiration at the time of parsing instead of
                // failing the whole response.
                expirationText = fields.get(1);
                expirationDate = new Date();
                try {
                    expirationDate = DateUtils.parseDate(fields.get(1), LoginValidator.DATE_FORMAT);
                } catch (Exception e) {
                    expirationDate = new Date();
                }
            } else if (fields.get(0).equals("UF")) {
                userFirstName = fields.get(1);
            } else if (fields.get(0).equals("UL")) {
                userLastName = fields.get(1);
            } else if (fields.get(0).equals("UC")) {
                userCompany = fields.get(1);
            } else if (fields.get(0).equals("UE")) {
                userEmail = fields.get(1);
            } else if (fields.get(0).equals("UP")) {
                userPhone = fields.get(1);
            } else if (fields.get(0).equals("NU")) {
                // Only the exact value "1" sets this flag. Any other value clears it.
                userNotRequired = "1".equals(fields.get(1));
            } else if (fields.get(0).equals("L")) {
                clientId = fields.get(1);
            } else if (fields.get(0).equals("R")) {
                // Unknown role codes are ignored. Each known code is added to acceptedModes
                // without a duplicate check, and licenseMode becomes the merge of all modes seen.
                UserRole mode = UserRole.fromCode(fields.get(1));
                if (mode != null) {
                    acceptedModes.add(mode);

                    if (licenseMode == null) {
                        licenseMode = mode;
                    } else {
                        licenseMode = UserRole.higher(licenseMode, mode);
                    }
                }
            } else if (fields.get(0).equals("CR")) {
                if (fields.get(1) != null && fields.get(1).length() > 0) {
                    // Empty roles are skipped and repeated roles are stored once.
                    if (!roles.contains(fields.get(1))) {
                        roles.add(fields.get(1));
                    }
                }
            } else if (fields.get(0).equals("OU")) {
                // The value is a comma-separated list, and empty items are skipped. Units from
                // every OU entry in this call are collected together.
                String[] ou = fields.get(1).split(",");
                for (int j = 0; j < ou.length; j++) {
                    if (ou[j] == null || ou[j].length() <= 0) {
                        continue;
                    }
                    tempOUList.add(ou[j]);
                }
            } else if (fields.get(0).equals("U1")) {
                userField1 = fields.get(1);
            } else if (fields.get(0).equals("U2")) {
                userField2 = fields.get(1);
            } else if (fields.get(0).equals("U3")) {
                userField3 = fields.get(1);
            } else if (fields.get(0).equals("U4")) {
                userField4 = fields.get(1);
            } else if (fields.get(0).equals("U5")) {
                userField5 = fields.get(1);
            } else if (fields.get(0).equals("LT")) {
                licenseType = fields.get(1);
            } else if (fields.get(0).equals("LF")) {
                licenseFeatures = fields.get(1);
            } else if (fields.get(0).equals("LN")) {
                licenseName = fields.get(1);
            } else if (fields.get(0).equals("IN")) {
                // Each IN entry replaces the whole address list, so only the last one counts.
                ipAddresses = StringUtils.splitByChar(fields.get(1), ',');
            } else if (fields.get(0).equals("KV")) {
                parseKeyValues(fields.get(1));
            } else if (fields.get(0).equals("SSIT")) {
                sessionInfo = fields.get(1);
            }
        }

        // After parsing, getIpAddresses never returns null.
        if (ipAddresses == null) {
            ipAddresses = new String[0];
        }

        // The unit array is rebuilt on every call, so units from an earlier parseLine are dropped.
        // Roles, by contrast, keep accumulating.
        organizationalUnits = new String[tempOUList.size()];
        tempOUList.toArray(organizationalUnits);
    }

    /* Fields */
    private String loginId = "";

    private String userId = "";

    public String password = "";

    private String expirationText = "";
    private Date expirationDate = new Date();

    private String userFirstName = "";
    
    private String userLastName = "";
    private String userCompany = "";
    private String userEmail = "";

    private String userPhone = "";

    private String clientId = "";

    /**
     * This stays null until the first known R entry, or until createAnonymous sets it.
     */
    public UserRole licenseMode = null;

    private String userField1 = "";
    private String userField2 = "";
    private String userField3 = "";
    private String userField4 = "";
    private String userField5 = "";

    private String licenseType = "";
    private String licenseName = "";
    private String licenseFeatures = "";

    private String sessionInfo = "";

    private boolean userNotRequired = false;
    private ArrayList<String> roles = new ArrayList<String>();
    private ArrayList<UserRole> acceptedModes = new ArrayList<UserRole>();
    /**
     * Starting the arrays empty keeps the getters and loops free of null checks before any parse.
     */
    private String[] organizationalUnits = new String[0];
    private String[] ipAddresses = new String[0];
    /**
     * Keys are group names, matched exactly. The values are case-insensitive maps filled by
     * parseKeyValues.
     */
    private HashMap<String, TreeMap<String, String>> keyValues = new HashMap<String, TreeMap<String, String>>();
}
