package app.comm.status;

/**
 * Category of the server status as returned by the server.
 */
public enum StatusCategory {
    /**
     * Represents success.
     */
    Success,

    /**
     * Represents a server rejection of the request.
     */
    Rejected,

    /**
     * Represents a communication failure.
     */
    CommFailure,
    
    /**
     * Represents a communication disabled
     */
    CommDisabled,
    /**
     * Special category to represent duplicate licensed user.
     */
    DuplicateLicensedUser
}
