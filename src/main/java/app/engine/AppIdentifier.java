/*
 * Parses a '+'-separated release key into prefix, build and version and combines them with an
 * environment and promo level to name a .brdt file; isOther asks FileStorage whether that file
 * exists in the OTHER storage location. Example: key "P+B+V", environment "E" and promo level "L"
 * give "P+E+L+B+V.brdt".
 */
package app.engine;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.util.StringUtils;

public class AppIdentifier {
	private String prefix;
	private String build;
	private String version;
	private String fileName;
	private String environment;
	private String promoLevel;

	public AppIdentifier(String key, String environment, String promoLevel) {
		this.environment = environment;
		this.promoLevel = promoLevel;
		parseIdentifier(key);
	}

	/**
	 * An empty key, or one with fewer than three parts, leaves prefix, build, version and fileName
	 * null; parts after the third are ignored.
	 */
	private void parseIdentifier(String key) {
		if (key.length() == 0) {
			return;
		}
		String[] keyValues = StringUtils.splitByChar(key, '+');

		if (keyValues.length < 3) {
			return;
		}

		this.prefix = keyValues[0];
		this.build = keyValues[1];
		this.version = keyValues[2];
		this.fileName = buildFileName();
	}

	private String buildFileName() {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("+");
		sb.append(environment);
		sb.append("+");
		sb.append(promoLevel);
		sb.append("+");
		sb.append(build);
		sb.append("+");
		sb.append(version);
		sb.append(".brdt");

		return sb.toString();
	}

	public String getBuild() {
		return version;
	}

	public String getPromoLevel() {
		return promoLevel;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getShortName() {
		return new StringBuffer().append(prefix).append('+').append(version).toString();
	}

	public String getEnvironment() {
		return environment;
	}

	public String getVersion() {
		return build;
	}

	public boolean isOther() {
		return FileStorage.fileExists(fileName, StorageLocation.OTHER);
	}

	public String getFileName() {
		return fileName;
	}

}
