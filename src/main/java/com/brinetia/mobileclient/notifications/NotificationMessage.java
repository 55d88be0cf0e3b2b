/*
 * Holds one notification message. parseMessage fills it from a server record of '|'-separated
 * NAME^value fields, turning the DATE field from UTC text into epoch milliseconds. parseAppData
 * splits the app data string into a key-value map. The formatting methods render the stored time
 * in the device's time zone. Messages are equal when their ids are equal.
 */
package com.brinetia.mobileclient.notifications;

import app.engine.AppDefinition;
import app.util.Services;
import app.util.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NotificationMessage implements Serializable {

	private String sender;
	private String subject;
	private String text;
	private String id;
	private String status;
	private boolean highPriority;
	private boolean read;
	private String appName;
	private String promoLevel;
	private String environment;
	private String appData;
	private long date;
	
	/**
	 * Shared by every instance; parseMessage sets it to UTC before each parse.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	/**
	 * Used when only id and status are known; every other field keeps its default (null, false or
	 * 0).
	 */
	public NotificationMessage(String id, String status) {
		this.id = id;
		this.status = status;
	}
	
	/**
	 * The calendar uses the device's default time zone, so the day checks in getFormattedTime are
	 * local.
	 */
	private Calendar createCalendar() {		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(this.date);
		return calendar;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getEnvironment() {
		return environment;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getPromoLevel() {
		return promoLevel;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the id is compared: two messages with the same id but different status or text are
		// equal.
		if (o instanceof NotificationMessage) {
			NotificationMessage other = (NotificationMessage)o;
			if (this.id.equals(other.id)) {
				return true;
			}
		}
		return false;
	}
	
	public long getDate() {
		return date;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Sets id, subject and text; status and all other fields stay unset.
	 */
	public NotificationMessage(String id, String subject, String text) {
		this.id = id;
		this.subject = subject;
		this.text = text;
	}
	
	public String getId() {
		return id;
	}
	
	public String getAppData() {
		return appData;
	}
	
	public String getSender() {
		return sender;
	}

	public String getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}
	
	public boolean isHighPriority() {
		return highPriority;
	}
	
	public boolean isRead() {
		return read;
	}
	
	private String normalizeNewlines(String text) {
		// "\r\n" must be replaced first: "a\r\nb" becomes "a\nb", whereas replacing lone "\r"
		// first would give "a\n\nb".
		return text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
	}
	
	// fields are separated by '|', each one is NAME^value
	public void parseMessage(String node) throws Exception {
		
		    java.util.List<String> fields = AppDefinition.splitFields(node,'|');
			for (String field : fields) {
				int separator = field.indexOf('^');
				// Skips fields with no '^' (index -1) and fields with an empty name (index 0).
				if (separator <= 0) {
					continue;
				}
				String name = field.substring(0, separator);
				// Only the first '^' splits: "SUBJ^a^b" gives name SUBJ and value "a^b". Unknown
				// names are ignored.
				String value = field.substring(separator+1);
				
				if (name.equals("SENDER")) {
					this.sender = value;
				} else if (name.equals("SUBJ")) {
					this.subject = AppDefinition.unquote(value);
					this.subject = normalizeNewlines(subject);
				} else if (name.equals("MSG")) {
					this.text = AppDefinition.unquote(value);
					this.text = normalizeNewlines(text);
				} else if (name.equals("ST")) {
					this.status = value;
				} else if (name.equals("HP")) {
					// Only the exact value "1" marks high priority; any other value, including
					// "true", gives false.
					this.highPriority = value.equals("1") ? true : false;
				} else if (name.equals("APP")) {
					this.appName = value;
				} else if (name.equals("PL")) {
					this.promoLevel = value;
				} else if (name.equals("ENV")) {
					this.environment = value;
				} else if (name.equals("PARMS")) {
					this.appData = value;
				} else if (name.equals("DATE")) {
					Date date;
					try {
						DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The server time is read as UTC. Text that cannot be parsed falls back to
						// the current time, so date is set whenever a DATE field is present.
						date = DATE_FORMAT.parse(value);
					} catch (ParseException e) {
						date = new Date();
					}
					this.date = date.getTime();
				}
			}
	}
	
	// app data entries are separated by ';', each one is key~value
	public Map<String, String> parseAppData() {
		try {
		// A null or empty appData returns null rather than an empty map; a parsing exception is
		// logged and also returns null.
		if (!StringUtils.isEmpty(this.appData)) {
			Map<String, String> map = new HashMap<String, String>();
			java.util.List<String> fields = AppDefinition.splitFields(appData,';');
			for (String field : fields) {
				if (StringUtils.isEmpty(field)) continue;	
				int p = field.indexOf("~");
						
				// Entries with no '~' or an empty key are skipped; the value after the first '~'
				// is unquoted, so "k~v~w" gives key "k" and value "v~w" before unquoting.
				if (p > 0) {
					String key = field.substring(0, p);
					String value = field.substring(p+1);
					value = AppDefinition.unquote(value);
					map.put(key, value);
				}
			}
			return map;
		}
	}catch (Exception e) {
		Services.fileOptions.logError(1, NotificationMessage.class.getName() + ":" + "parseAppData", e);
	}
		return null;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPromoLevel(String promoLevel) {
		this.promoLevel = promoLevel;
	}

	public void setAppData(String appData) {
		this.appData = appData;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getFormattedTime() {
		Calendar c = createCalendar();
		Date d = c.getTime();
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf;
		// time of day for messages from today, otherwise the date
		if(c.get(Calendar.YEAR)==now.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR)==now.get(Calendar.DAY_OF_YEAR)){
			sdf =new SimpleDateFormat("hh:mm aa",Locale.US);
		}else{
			sdf =new SimpleDateFormat("MMM dd",Locale.US);
		}
		sdf.setTimeZone(TimeZone.getDefault());

		return sdf.format(d);
	}
	
	public String getFormattedDate() {
		Calendar c = createCalendar();
		// Full weekday, date and time, formatted in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm aa",Locale.US);
		return sdf.format(c.getTime()).toString();
	}
}
