/*
 * Maps integer action codes to named actions: fromCode scans the enum constants for a matching
 * code and falls back to None, so an unknown code yields None rather than null.
 */
package app.action;

public enum ActionType {
	None(-2),
	Ok(-1),
	Logoff(0),
	ForNotification(1),
	PasswordResult(2),
	ElectronicSignature(3),
	SignatureCapture(4),
	SignatureCaptureFromApplication(5),
	RunCaptureImage(6),
	LaunchWire(7),
	BarCodeCameraScanner(8),
	ProcessPaymentMPL(9),
	ProcessPaymentWeb(10),
	OpenFileLaunch(11),
	OpenAppConfigDialog(12),
	BrowseFile(13),
	ChatBot(14),
	ShowHelpURL(15),
	ExternalApplication(16);
	
	ActionType(int code) {this.code = code;}
	private final int code;

	private static ActionType[] cachedValues;

	public static ActionType fromCode(int code) {
		// values() returns a new array on each call, so the first lookup stores it and later
		// lookups reuse it.
		if(cachedValues==null) {cachedValues = values();}
		for(int i=0; i<cachedValues.length; i++)
			if(cachedValues[i].matchesCode(code)) return cachedValues[i];
		return None;
	}
	public boolean matchesCode(final int anotherCode) {return code == anotherCode;}

	public int getCode() {
		return code;
	}
}
