/*
 * Applies communication settings delivered as a semicolon-separated key=value string. The string
 * is parsed into an AppListEntry whose generic fields carry the host, ports, timeouts, license
 * mode and HTTPS flag. Complete, changed settings are copied into configStore and saved at once.
 * If a host is already set and the host or TCP port would differ, the entry instead waits in
 * ClientSession.pendingCommConfig for a later applySettings call.
 */
package app.device;

import android.util.Log;

import app.cache.list.AppListEntry;
import app.util.Services;
import app.login.ClientSession;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.AppMain;

public class CommConfigUriHandler {

	private ClientSession settings;

	public CommConfigUriHandler(){
		this.settings = AppMain.appRepository;
	}

	/**
	 * Keys match case-insensitively, and unknown keys or pairs without '=' are skipped. The value
	 * is everything after the first '=', so it may itself contain '='.
	 */
	private AppListEntry parseUri(String uri){
		AppListEntry auxServerInfo = new AppListEntry();
		String[] params = uri.split(";");

		for(int index=0; index<params.length; index++){
			String  pair = params[index];
			String key;
			String value;

			if(StringUtils.isEmpty(pair) || pair.indexOf("=") == -1){
				continue;
			}

			key = pair.substring(0, pair.indexOf("="));
			value = pair.substring(pair.indexOf("=")+1);

			if (key.equalsIgnoreCase("host")) {
				auxServerInfo.setPackageName(value);
			} else if (key.equalsIgnoreCase("tcpport")) {
				auxServerInfo.setVersionMajor(value);
			} else if (key.equalsIgnoreCase("httpport")) {
				auxServerInfo.setVersionMinor(value);
			} else if (key.equalsIgnoreCase("license")) {
				System.out.println("New License received");
				auxServerInfo.setKindByName(value);
			} else if (key.equalsIgnoreCase("timeout")) {
				auxServerInfo.setBuildVersion(value);
			} else if (key.equalsIgnoreCase("shorttimeout")) {
				auxServerInfo.setPatchVersion(value);
			} else if (key.equalsIgnoreCase("usehttps")) {
				if (value != null && value.equalsIgnoreCase("YES")) {
					auxServerInfo.setEnabled(true);
				} else {
					auxServerInfo.setEnabled(false);
				}
			}
		}
		return auxServerInfo;
	}

	/**
	 * Only a move away from an already configured host needs the user, meaning a different host or
	 * TCP port. A first setup from the unset host, or a change to only the HTTP port or timeouts,
	 * applies directly.
	 */
	private boolean needsConfirmation(AppListEntry newServer){
		if (!isHostUnset()) { // if host not unset
			// new host or TCP port is different
			if (!settings.configStore.getHostIp().equals(newServer.getPackageName()) || settings.configStore.getHostPort() != newServer.getVersionMajor()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The host must be non-empty and both ports and both timeouts positive; license and HTTPS are
	 * optional.
	 */
	private boolean isComplete(AppListEntry newServer) {
		return newServer != null
				&& !StringUtils.isEmpty(newServer.getPackageName())
				&& newServer.getVersionMajor() > 0
				&& newServer.getVersionMinor() > 0
				&& newServer.getBuildVersion() > 0
				&& newServer.getPatchVersion() > 0;
	}

	public boolean handleUri(String uri) {
		Log.i("CommConfigURIHandler", "Starting parsing of URI " + uri);
		AppListEntry newServerInfo = parseUri(uri);

		if (isComplete(newServerInfo)) {
			Log.i("CommConfigURIHandler", "Com Info is valid", null);
			if (hasChanged(newServerInfo)) {
				Log.i("CommConfigURIHandler", "Com Info is New ", null);

				if (needsConfirmation(newServerInfo)) {
					Log.i("CommConfigURIHandler", "User confirmation is Required -- ", null);
					ClientSession.pendingCommConfig = newServerInfo;
				} else {
					Log.i("CommConfigURIHandler", "User confirmation is Not Required -- ", null);
					applySettings(newServerInfo);
				}
			}
			// Returns true for any complete URI, even when nothing changed or confirmation is
			// pending; false only means required fields were missing.
			return true;
		}
		return false;
	}

	public void applySettings(AppListEntry newServerInfo) {
		Log.i("CommConfigURIHandler", "Setting Comm Settings" + newServerInfo.getPackageName() + "/" +
				newServerInfo.getVersionMajor() + "/" +
				newServerInfo.getVersionMinor() + "/" +
				newServerInfo.getBuildVersion() + "/" +
				newServerInfo.getKind(),
				null);
		// The entry is marked visible before being copied into configStore. Saving then persists
		// it, and the listener is switched to the new license kind.
		newServerInfo.setVisible(true);
		newServerInfo.copyInto(settings.configStore);
		settings.configStore.save();
		Services.client.setListener(newServerInfo.getKind());
		ClientSession.pendingCommConfig = null;
	}

	private boolean isHostUnset() {
		if (settings.configStore.getHostIp().equals("0.0.0.0")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares all seven settings. For example, the same host and TCP port with only a new short
	 * timeout counts as changed but needs no confirmation.
	 */
	private boolean hasChanged(AppListEntry newServerInfo) {
		if (!settings.configStore.getHostIp().equals(newServerInfo.getPackageName()) || settings.configStore.getHostPort() != newServerInfo.getVersionMajor() || settings.configStore.getHostHttpPort() != newServerInfo.getVersionMinor()
				|| settings.configStore.getCommTimeOut() != newServerInfo.getBuildVersion()
				|| settings.configStore.getDeviceLicenseMode() != newServerInfo.getKind()
				|| settings.configStore.usesHttps() != newServerInfo.isEnabled()
				|| settings.configStore.getCommTimeOutShort() != newServerInfo.getPatchVersion()) {
			return true;
		} else {
			return false;
		}
	}
}
