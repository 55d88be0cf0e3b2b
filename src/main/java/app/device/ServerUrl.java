/*
 * Normalises a server base URL so that a set value ends in a slash, for example host/app becomes
 * host/app/, and resets it to empty for empty input.
 */
package app.device;

import app.util.StringUtils;

public class ServerUrl {

	public String baseUrl = "";


	public void setBaseUrl(String serverurl) {
		if (!StringUtils.isEmpty(serverurl)) {
			baseUrl = serverurl;
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}
		} else
			baseUrl = "";

	}

	

	
	public String getBaseUrl() {
		return baseUrl;
	}

	

}
