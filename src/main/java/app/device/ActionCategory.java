/*
 * Four categories of logged actions, each printing as its short label rather than its constant
 * name.
 */
package app.device;

public enum ActionCategory {
	
	CUSTOM("C"),
	SYSTEM("S"),
	ELEMENT("El"),
	ERROR("Er");
	
	private final String label;
	private ActionCategory(String s) {
		label = s;
	}
	
	public String toString() {
    	 return label;
     }	
	
}
