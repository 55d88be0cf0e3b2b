/*
 * A checked exception for login failures that can carry a server status and an error list along
 * with its message.
 */
package app.login;

import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;

import java.util.ArrayList;

/**
 * Login process related execeptions. 
 */
public class LoginException extends Exception {

	/**
	 * Stays OK, with null errors, when built from a message alone.
	 */
	private ServerStatus status = ServerStatus.OK;
	private ArrayList<String> errors = null;

	public LoginException(String message) {
		super(message);
	}

	public LoginException(ServerStatus status, ArrayList<String> errors) {
		// The message is the device status text for the given status.
		this(StatusMessages.getDeviceStatusText(status));
		this.status = status;
		this.errors = errors;
	}

	public ServerStatus getStatus() {
		return status;
	}

	public ArrayList<String> getErrors() {
		return errors;
	}

}
