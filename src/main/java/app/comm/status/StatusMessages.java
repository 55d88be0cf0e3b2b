/*
 * Turns a ServerStatus into user-facing text or a detail string. getStatusText and
 * getDeviceStatusText look up a message resource through Messages.get, using the status's own
 * message key for the statuses they list and the CommUnknownStatus key for every other status.
 * getStatusDetail returns the raw status code, or that code inside an Unknown status pattern.
 * getStatusCategory reads the category stored on the enum constant.
 */
package app.comm.status;

import app.marker.Marker;
import app.marker.Messages;
import app.util.StringUtils;

public class StatusMessages implements Marker {

    /**
     * OK yields empty text with no resource lookup. Communication failures such as CommTimeOut or
     * CannotConnect are not listed, so they fall to the default and show the generic
     * unknown-status text rather than their own keys. A null status throws NullPointerException at
     * the switch.
     */
    public static String getStatusText(ServerStatus status) {
        String text = "";
        switch (status) {
            case OK:
                text = "";
                break;
            case UserAccountLocked:
            case UserBadPassword:
            case UserPasswordExpired:
                text = Messages.get(status.getMessageKey());
                break;
            case UserAcknowledgmentRequired:
                text = Messages.get(status.getMessageKey());
                break;
            case AllDeviceLicensesUsed:
            case DuplicateDeviceID:
            case DuplicateLicensedUser:
            case InvalidUserID:
            case AzureUserPasswordExpired:
            case LicensedUserRequiredForMode:
            case LicensedDeviceRequiredForMode:
            case ClientServerNotSupportedWithLicenseMode:
            case UnlicensedDeviceAndUnlicensedUser:
            case UserDisabled:
            case DeviceDisabled:
            case UserNotAuthorized:
            case UserNotPresent:
            case WebUserNotAllowed:
            case NoDeviceConnectionsAvailable:
            case NoWebUserConnectionsAvailable:
                text = Messages.get(status.getMessageKey());
                break;
            default:
                text = Messages.get("CommUnknownStatus");
                break;
        }
        return text;
    }

    /**
     * Unlike getStatusText, this uses the own keys of the basic communication failures. It leaves
     * OK, LicensedDeviceRequiredForMode, the web-user and connection-limit statuses, and the
     * account and password statuses to the CommUnknownStatus default, so OK gives the
     * unknown-status text here.
     */
    public static String getDeviceStatusText(ServerStatus status) {
        String text = "";
        switch (status) {
            // Basic communications errors 
            case ClientProcessError:
            case IncompleteMessageNotSent:
            case CommTimeOut:
            case MessageMismatch:
            case ErrorReply:
            case CannotConnect:
            case ServerError:
            case AllDeviceLicensesUsed:
            case DuplicateDeviceID:
            case DuplicateLicensedUser:
            case InvalidUserID:
            case AzureUserPasswordExpired:
            case LicensedUserRequiredForMode:
            case ClientServerNotSupportedWithLicenseMode:
            case UnlicensedDeviceAndUnlicensedUser:
            case UserDisabled:
            case DeviceDisabled:
            case UserNotAuthorized:
                text = Messages.get(status.getMessageKey());
                break;
            case UserNotPresent:
                text = Messages.get(status.getMessageKey());
                break;
            default:
                text = Messages.get("CommUnknownStatus");
                break;
        }
        return text;
    }

    /**
     * Listed statuses return their code unchanged; for example, CommTimeOut gives CommTimeOut. Any
     * other status, such as UserNotPresent, has its code formatted into the Unknown status: {0}
     * pattern instead.
     */
    public static String getStatusDetail(ServerStatus status) {
        switch (status) {
            // Basic communications errors 
            case ClientProcessError:
            case IncompleteMessageNotSent:
            case CommTimeOut:
            case ErrorReply:
            case CannotConnect:
            case AllDeviceLicensesUsed:
            case DuplicateDeviceID:
            case DuplicateLicensedUser:
            case InvalidUserID:
            case AzureUserPasswordExpired:
            case LicensedUserRequiredForMode:
            case ClientServerNotSupportedWithLicenseMode:
            case UnlicensedDeviceAndUnlicensedUser:
            case UserDisabled:
            case DeviceDisabled:
            case UserNotAuthorized:
            case ServerError:
            case MessageMismatch:
            case OK:
                return status.getCode();
                
            default:
                return StringUtils.formatString("Unknown status: {0}", status.getCode());
        }
    }

    /**
     * Same result as status.getCategory(), kept alongside the text lookups; a null status throws
     * NullPointerException.
     */
    public static StatusCategory getStatusCategory(ServerStatus status) {
        return status.getCategory();
    }
}
