package app.login;

/**
 * Represents a command that the user can execute.
 */
public enum UserCommand {
    /**
     * These constants carry no codes. Reordering them changes ordinal() for every constant after
     * the change.
     */
    ChangeDeviceName,
    Exit,
    GetUserFile,
    InitializeOutput,
    ChangeIPAddress,
    ChangePassword
}
