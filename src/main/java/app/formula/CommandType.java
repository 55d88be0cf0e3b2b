/*
 * Lists command kinds, each paired with a label string. fromLabel maps text back to a constant,
 * ignoring case.
 */
package app.formula;

public enum CommandType  {
	undefined(""),
 	CallForm("CallForm"),
	 CaptureImage("CaptureImage"),
	 CustomAPI("CustomAPI"),
	 Database("Database"),
	 DevicePrinting("DevicePrinting"),
	 FileSystem("FileSystem"),
	 Location("Location"),
	 Repository("Repository"),
	 RFID("RFID"),
	 ShellCommand("ShellCommand"),
	 SignatureCapture("SignatureCapture"),
	 Voice("Voice"),
	 Scan("Scan")
	 ;

	private String label;

	private CommandType (String label) {
		this.label = label;
	}

	public String getLabel()  {
		return label;
	}

	/**
	 * Scans the constants in declaration order and returns the first label match. A null or
	 * unmatched label yields undefined.
	 */
	public static CommandType fromLabel(String label) {
		 CommandType rValue = undefined;
		for (CommandType type : values()) {
			if (type.getLabel().equalsIgnoreCase(label)) {
				rValue = type;
				break;
			}
		}
		return rValue;
	}
}
