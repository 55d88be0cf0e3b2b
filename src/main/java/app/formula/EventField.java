/*
 * Lists event fields, each with a label and an int kind. fromLabel finds a field by label,
 * ignoring case.
 */
package app.formula;

public enum EventField  {
	undefined("",0),
	Alt ("Alt", 2),		
	Ctrl ("Ctrl", 2),		
	EventName ("EventName", 1),		
	Height ("Height",  2),		
	Key ("Key",  1),		
	KeyCode ("KeyCode",  2),		
	MouseX ("MouseX",  2),		
	MouseY ("MouseY",  2),		
	SenderID ("SenderID",  1),		
	Shift ("Shift",  2),		
	Width ("Width",2),		
	ColumnIndex ("ColumnIndex", 2),		
	OldValue ("OldValue",  1),		
	NewValue ("NewValue",1)
	;

	private String label;
	/**
	 * Stored as given at construction: 0 for undefined and 1 or 2 for the other constants. It is
	 * read back through getKind.
	 */
	private int kind;

	private EventField(String label, int kind) {
		this.label = label;
		this.kind = kind;
	}

	public String getLabel()  {
		return label;
	}

	public int getKind()  {
		return kind;
	}

	/**
	 * Returns the first constant in declaration order whose label matches, ignoring case. A null
	 * or unknown label gives undefined.
	 */
	public static EventField fromLabel(String label) {
		EventField rValue = undefined;
		for (EventField type : values()) {
			if (type.getLabel().equalsIgnoreCase(label)) {
				rValue = type;
				break;
			}
		}
		return rValue;
	}
}
