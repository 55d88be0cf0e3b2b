/*
 * Lists client error kinds, each paired with a numeric code that ClientState.setError copies into
 * its statusCode. Codes are grouped in hundreds by area, such as the 300s for payment and the 700s
 * for notifications, and are stored as doubles.
 */
package app.login;

/**
 * Represents an error code.
 */
public enum ErrorCode {
    UnknownError(0),
    ServerError(1),
    CommunicationError(2),
    DataSetExecutionError(3),
    DestPathDirError(102),
    LocalDbRepFailed(201),
    LocalDbRepException(202),
    PaymentOrgUnitFileError(301),
    PaymentInfoError(302),
    PaymentTokenError(303),
    PaymentDataRecvError(304),
    PaymentPayPalError(307),
    PrintingNoDevices(501),
    PrintingError(502),
    AuthenticationFailed(600),
    SendNotificationSubjectTooLong(701),
    SendNotificationMessageTooLong(702),
    SendNotificationParametersTooLong(703),
    SendNotificationFailed(704),
    MarkNotificationFailed(711);

    private ErrorCode(double code) {
        this.code = code;
    }

    public double getCode() {
        return code;
    }

    private double code;
}
