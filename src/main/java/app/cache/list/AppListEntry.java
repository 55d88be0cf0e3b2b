/*
 * Captures the device's connection settings from the global config store into a serializable
 * record, allows them to be edited through setters, and writes them back with copyInto. The fields
 * reuse version-style names for connection values, and the constructor and copyInto share the same
 * mapping. packageName carries the host IP, versionMajor the host port, versionMinor the HTTP
 * port, and buildVersion and patchVersion the long and short timeouts. enabled carries the HTTPS
 * flag and visible the TCP/IP flag.
 */
package app.cache.list;

import com.brinetia.mobileclient.appmain.AppMain;

import app.comm.status.ConnectionMode;

import java.io.Serializable;

public class AppListEntry implements Serializable
{

	private String		name;
	private String		packageName;
	private int			versionMajor;
	private int			versionMinor;
	private int			buildVersion;
	private int			patchVersion;
	private boolean		enabled;
	private boolean		visible;
	private boolean		selected;
	private ConnectionMode kind;

    /**
     * Compares name, package name, the four integers and both flags. kind and selected are not
     * compared, so entries that differ only in those count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean matches = false;
		boolean sameFields = false;

        if (obj instanceof AppListEntry) {
            final AppListEntry other = (AppListEntry) obj;
			sameFields = (other.name.equals(name) && other.packageName.equals(packageName) && other.versionMajor == versionMajor && other.versionMinor == versionMinor
					&& other.visible == visible && other.enabled == enabled && other.buildVersion == buildVersion &&
					other.patchVersion == patchVersion);
			matches = sameFields;
        }
		
        return matches;
    }

    /**
     * Returns the parsed value, or defaultValue on any parse failure, including null. The setters
     * pass the current field, so input such as "abc" leaves the value unchanged.
     */
    private static int parseIntOrDefault(final String str, int defaultValue) {
        int result = defaultValue;

        try {
            result = Integer.parseInt(str);
        } catch (final Exception e) {
            // not a number; keep the default
        }

        return result;
    }

	public AppListEntry()
	{
		name = AppMain.appRepository.configStore.getDeviceName();
		packageName = AppMain.appRepository.configStore.getHostIp();
		versionMajor = AppMain.appRepository.configStore.getHostPort();
		versionMinor = AppMain.appRepository.configStore.getHostHttpPort();
		buildVersion = AppMain.appRepository.configStore.getCommTimeOut();
		patchVersion = AppMain.appRepository.configStore.getCommTimeOutShort();
		enabled = AppMain.appRepository.configStore.usesHttps();
		visible = AppMain.appRepository.configStore.usesTcpIp();
		kind = AppMain.appRepository.configStore.getDeviceLicenseMode();
		// A new entry starts unselected, whatever the stored configuration holds.
		selected = false;
	}

	public String getName()
	{
		return name;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public int getBuildVersion()
	{
		return buildVersion;
	}

	public int getPatchVersion()
	{
		return patchVersion;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public ConnectionMode getKind()
	{
		return kind;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public void setVersionMajor(String versionMajorStr)
	{
		this.versionMajor = parseIntOrDefault(versionMajorStr, this.versionMajor);
	}

	public void setVersionMinor(String versionMinorStr)
	{
		this.versionMinor = parseIntOrDefault(versionMinorStr, this.versionMinor);
	}

	public void setBuildVersion(String buildVersionStr)
	{
		this.buildVersion = parseIntOrDefault(buildVersionStr, this.buildVersion);
	}

	public void setPatchVersion(String patchVersionStr)
	{
		this.patchVersion = parseIntOrDefault(patchVersionStr, this.patchVersion);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setKind(ConnectionMode kind)
	{
		this.kind = kind;
	}

	/**
	 * Tries the text first as a label, then as a code, and falls back to ConnectionMode.None, so
	 * kind is never null after this call.
	 */
	public void setKindByName(String licenseMode)
	{
		kind = ConnectionMode.fromLabel(licenseMode, null);

		if (kind == null)
		{
			kind = ConnectionMode.fromCode(licenseMode);
		}

		if (kind == null)
		{
			kind = ConnectionMode.None;
		}
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

    /**
     * Mirrors the constructor: each field goes to the setter for the config value it was read
     * from.
     */
    public void copyInto(final ConfigStore config) {
        config.setDeviceName(getName());
        config.setHostPort(getVersionMajor());
        config.setHostIp(getPackageName());
        config.setCommTimeOut(getBuildVersion());
        config.setCommTimeOutShort(getPatchVersion());
        config.setCommType(isVisible());
        config.setHttpCommType(isEnabled());
        config.setHostHttpPort(getVersionMinor());
        config.setDeviceLicenseMode(getKind());
    }

}
