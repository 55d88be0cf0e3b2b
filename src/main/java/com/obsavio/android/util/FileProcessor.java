// The wire engine's push registration (wire property pushEnabled=yes|parse): registers the wire's
// application id with the Parse SDK, which gives the device's installation its ids (the wire reads
// them as [system:parseid] and through the parse data source). Parse's hosted service, the SDK's
// default server, is gone and this build has no Parse server, so the server set here is this
// machine; registering sends nothing: the SDK makes and keeps the installation on the device.
package com.obsavio.android.util;

import com.obsavio.android.container.RootView;
import com.parse.Parse;

public class FileProcessor {
	private final RootView container;
	private boolean registered;

	public FileProcessor(RootView container) {
		this.container = container;
	}

	/**
	 * Parse takes one registration per process: a later wire's call finds the app registered.
	 */
	public void process(String applicationId) {
		if (registered)
			return;
		Parse.initialize(new Parse.Configuration.Builder(container.getContext())
				.applicationId(applicationId).server("http://127.0.0.1/parse/").build());
		registered = true;
		Logger2.info("FileProcessor", "Push registration for %s.", applicationId);
	}
}
