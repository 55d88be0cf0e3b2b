/*
 * Lists every system variable a formula can name, pairing each "@_" label with a count that
 * SystemVariable.parse copies into flags before any field-specific override. Event, IsCapable and
 * Location carry 0, since parse takes their count from the resolved tail or, for a bare "@_Event",
 * sets it to 1. The other kinds carry 1 or 2, and fromLabel turns a term's head into a constant.
 */
package app.formula;

/**
 * <p>A SystemVariableKind identifies a system variable in a formula.
 * Some system variables (e.g., @_Event, @_Location, @_IsCapable) take a
 * trailing period followed by an additional field name.</p>
 * 
 */
public enum SystemVariableKind {
    undefined("",0),
    CommState("@_CommState",2),
    Count("@_Count",2),
    Date("@_Date",1),
    Device("@_Device",1),
    DeviceGroup("@_DeviceGroup",1),
    Elapsed("@_Elapsed",2),
    Env("@_ENV",1),
    Event("@_Event",0),
    LanguageID("@_LanguageID",1),
    LastErrorCode("@_LastErrorCode",2),
    LastErrorMessage("@_LastErrorMessage",1),
    Promo("@_Promo",1),
    ScreenColumns("@_ScreenColumns",2),
    ScreenHeight("@_ScreenHeight",2),
    ScreenRows("@_ScreenRows",2),
    ScreenWidth("@_ScreenWidth",2),
    Time("@_Time",1),
    UserData1("@_UserData1",1),
    UserData2("@_UserData2",1),
    UserData3("@_UserData3",1),
    UserData4("@_UserData4",1),
    UserData5("@_UserData5",1),
    UserID("@_UserID",1),
    User("@_User",1),
    UserFirstName("@_UserFirstName",1),
    UserLastName("@_UserLastName",1),
    UserCompanyName("@_UserCompany",1),
    UserEmailAddress("@_UserEmail",1),
    UserPhoneNumber("@_UserPhone",1),
    AppID("@_AppID",1),
    AppDescription("@_AppDesc",1),
    AppVersion("@_AppVersion",1),
    TransactionGUID("@_TransactionGUID",1),
    ServerSigDir("@_ServerSigDir",1),
    ServerFileDropDir("@_ServerFileDropDir",1),
    UtcDate("@_UtcDate",1),
    UtcTime("@_UtcTime",1),
    IsCapable("@_IsCapable",0),
    LocalFilePath("@_LocalFilePath",1),
    LocalRepositoryPath("@_LocalRepositoryPath",1),
    OrgUnit("@_OrgUnit",1),
    Scan("@_Scan",1),
    Location("@_Location",0),
    RuntimeData ("@_RuntimeData",1),
    ScanCount ("@_ScanCount",2),
    NotificationId("@_NotificationId",1);

    private String label;
	private int argCount;
    
    SystemVariableKind(String label, int argCount) {
        this.label = label;
        this.argCount = argCount;
    }
    
    public int getArgCount() {
        return this.argCount;
    }
    public String getLabel() {
        return this.label;
    }

    /**
     * Return the SystemVariableKind associated with the specified label.  Labels
     * are case-insensitive.
     * @param label
     * @return a SystemVariableKind
     */
    public static SystemVariableKind fromLabel(String label) {
        // Scans values() in declaration order and stops at the first match that ignores case, so
        // "@_env" and "@_ENV" both give Env. A label that matches nothing returns undefined, and
        // so does null, because equalsIgnoreCase(null) is false.
        SystemVariableKind systemVariableKind = SystemVariableKind.undefined;
        for (SystemVariableKind value : SystemVariableKind.values()) {
            if (value.getLabel().equalsIgnoreCase(label)) {
                systemVariableKind = value;
                break;
            }
        }
        return systemVariableKind;
    }

}
