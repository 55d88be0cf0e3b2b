package app.comm.status;

/**
 * Status of a request, as returned by the server.
 */
public enum ServerStatus {
    /**
     * Request processed successfully.
     */
    OK("OK", "", StatusCategory.Success),

    /**
     * Error reply.
     */
    ErrorReply("ErrorReply", "CommErrorReplyStatus", StatusCategory.CommFailure),

    /**
     * Represents a time-out condition.
     */
    CommTimeOut("CommTimeOut", "CommTimedOutStatus", StatusCategory.CommFailure),

    /**
     * Cannot establish connection to server.
     */
    CannotConnect("CannotConnect", "CommCannotConnectStatus", StatusCategory.CommFailure),

    /**
     * Represents error in client processing.
     */
    ClientProcessError("ClientProcessError", "CommClientProcessErrorStatus", StatusCategory.CommFailure),
    /*
     * Login is invalid.
     */
    InvalidUserID("InvalidUserID", "LoginInvalid", StatusCategory.Rejected),

    /**
    * If azure users password is expired
    */
    AzureUserPasswordExpired("AzureUserPasswordExpired", "AzureUserPasswordExpired", StatusCategory.Rejected),
    
    /*Indicates that the License Mode requires a Lincensed
     *user, but the user has an unlicensed user id.
     */
    LicensedUserRequiredForMode("LicensedUserRequiredForMode", "LicensedUserRequired", StatusCategory.Rejected),
    
    LicensedDeviceRequiredForMode("LicensedDeviceRequiredForMode", "LicensedDeviceRequiredForMode", StatusCategory.Rejected),
    
    /*
     * Duplicate device id (device id is already used by other user).
     */
    DuplicateDeviceID("DuplicateDeviceID", "DuplicateDeviceID", StatusCategory.Rejected),

    /*
     * All the device licenses are used.
     */
    AllDeviceLicensesUsed("AllDeviceLicensesUsed", "DeviceLicensesUsed", StatusCategory.Rejected),

    /*
     * An unlicensed user is not allowed to connect from an unlicensed device
     */
    UnlicensedDeviceAndUnlicensedUser("UnlicensedDeviceAndUnlicensedUser", "UnlicensedUserNotAllowedOnUnlicensedDevice", StatusCategory.Rejected),

    /*
     * User marked as disabled
     */
    UserDisabled("UserDisabled", "UserDisabled", StatusCategory.Rejected),
    
    /*
     * Duplicate Licensed user is Present
     */
    DuplicateLicensedUser("DuplicateLicensedUser", "DuplicateLicensedUser", StatusCategory.DuplicateLicensedUser),
    
    /*
     * User not authorized to access the device
     */
    UserNotAuthorized("UserNotAuthorized", "UserNotAuthorized", StatusCategory.Rejected),
    
    /*
     * User is not present
     */
    UserNotPresent("UserNotPresent", "UserIsNotPresent", StatusCategory.Rejected),
    
    /*
     * Device marked as disabled
     */
    DeviceDisabled("DeviceDisabled", "DeviceDisabled", StatusCategory.Rejected),
    
    /*
     * Server error.
     */
    ServerError("ServerError", "CommServerErrorStatus", StatusCategory.CommFailure),

    MessageMismatch("MessageMismatch", "CommMessageMismatchStatus", StatusCategory.CommFailure),

    /**
     * Represents an incomplete request; could be caused by an invalid parameter.
     */
    IncompleteMessageNotSent("IncompleteMessageNotSent", "CommIncompleteMessageNotSentStatus", StatusCategory.CommFailure),


    /*
     * Unrecognized message code.
     */
    UnrecognizedMessage("UnrecognizedMessage", "UnrecognizedMessage", StatusCategory.CommFailure),

    /*
     * Message handler was not implemented on the server for this type of message.
     */
    UnhandledMessage("UnhandledMessage", "UnhandledMessage", StatusCategory.CommFailure),

    /*
     * Server failed to allocate memory.
     */
    OutOfMemory("OutOfMemory", "OutOfMemory", StatusCategory.CommFailure),

    /*
     * Server failed to setup a socket (network) connection. 
     */
    SocketError("SocketError", "SocketError", StatusCategory.CommFailure),

    /*
     * Server failed to find the device database.
     */
    DeviceDbNotLicensed("DeviceDbNotLicensed", "DeviceDbNotLicensed", StatusCategory.CommFailure),

    /**
     * Web user is not allowed to connect.
     */
    WebUserNotAllowed("WebUserNotAllowed", "Web user is not allowed to connect.", StatusCategory.Rejected),

    /**
     * No concurrent web user connections available.
     */
    NoWebUserConnectionsAvailable("NoWebUserConnectionsAvailable", "No concurrent web user connections available.", StatusCategory.Rejected),

    /**
     * No concurrent device connections available.
     */
    NoDeviceConnectionsAvailable("NoDeviceConnectionsAvailable", "NoDeviceConnectionsAvailable", StatusCategory.Rejected),

    ClientServerNotSupportedWithLicenseMode("ClientServerNotSupportedWithLicenseMode", "ClientServerNotSupportedMode", StatusCategory.Rejected),

    PlatformNotExist("PlatformNotExist", "PlatformNotExist", StatusCategory.CommFailure),
    
    InvalidAuthorizationToken("InvalidAuthorizationToken", "InvalidAuthorizationToken", StatusCategory.Rejected),

    /**
     * Account is locked
     */
    UserAccountLocked("UserAccountLocked", "UserAccountLocked", StatusCategory.Rejected),

    /**
     * User password expired, must change password
     */
    UserPasswordExpired("UserPasswordExpired", "PasswordExpired", StatusCategory.Rejected),

    /**
     * User password is invalid
     */
    UserBadPassword("UserBadPassword", "LoginInvalid", StatusCategory.Rejected),

    /**
     * User must acknowledge login notification
     */
    UserAcknowledgmentRequired("UserAcknowledgmentRequired", "", StatusCategory.Rejected);
   
    
    
    
    /**
     * Constructor.
     * @param code the status code sent by the server.
     * @param messageKey message resource key that can be used to display a user-friendly message.
     * @param category category of the status.
     */
    private ServerStatus(String code, String messageKey, StatusCategory category) {
        // Every constant passes its own name as its code, so fromCode("CommTimeOut", x) finds the
        // same constant as valueOf("CommTimeOut"). For unknown text, fromCode returns the default
        // instead of throwing.
        this.code = code;
        this.messageKey = messageKey;
        this.category = category;
    }

    /**
     * Returns server status from status code.
     * @param statusCode the status code to find the server status for.
     * @param defaultStatus the default value to return if status code not found.
     * @return matching ServerStatus or the default supplied.
     */
    public static ServerStatus fromCode(String statusCode, ServerStatus defaultStatus) {
        // This is a linear scan in declaration order, and the first equal code wins. The match is
        // case-sensitive: fromCode("CommTimeOut", OK) gives CommTimeOut, but
        // fromCode("commtimeout", OK) gives OK.
        ServerStatus status = defaultStatus;
        for (ServerStatus aStatus : values()) {
            // Equals is called on the constant's code, so a null statusCode matches nothing and
            // the default is returned.
            if (aStatus.getCode().equals(statusCode)) {
                status = aStatus;
                break;
            }
        }

        return status;
    }

    /**
     * DuplicateLicensedUser is the only constant in its own category. Callers that branch on
     * category treat it apart from the other Rejected statuses.
     */
    public StatusCategory getCategory() {
        return category;
    }

    /**
     * The code is the text the server sends and the key that fromCode matches. Changing it breaks
     * lookup for that status.
     */
    public String getCode() {
        return this.code;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

// members
    private String code;

    /**
     * The message key is empty for OK and UserAcknowledgmentRequired. InvalidUserID and
     * UserBadPassword share the key LoginInvalid, so they show the same text.
     */
    private String messageKey;

    /**
     * A constant's category decides how callers classify a reply. Moving a constant between
     * categories changes that handling.
     */
    private StatusCategory category;
}
