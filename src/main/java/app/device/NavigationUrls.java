/*
 * Holds two public static URL strings, one named for return and one for cancel.
 */
package app.device;

import app.util.Placeholder;

public class NavigationUrls {

	public static String returnUrl ="http://return";
	public static String cancelUrl = "http://cancel";
	
	 public Placeholder getRequestHandler() {
		 throw null;
	 }

}
