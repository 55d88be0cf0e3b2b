/*
 * Base class for outgoing requests. A constructor snapshots session data through loadSession, and
 * buildMessage joins a header and the subclass payload into one string. loadSession fills the
 * fields from RequestContext, the shared ClientSession and the global services. buildMessage calls
 * the subclass's buildPayload before writing the header, so the header's LEN field can hold the
 * payload length. All fields are written as key^value| pairs by appendField and its wrappers, and
 * the header ends with the 0x1E separator.
 */
package app.comm.status;

import app.cache.list.ConfigStore;
import app.login.ClientSession;
import app.setup.CustomAppResourceHandler;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.Date;

public abstract class MessageRequest {
   // hex codes of the '|' and '^' separators, sent at the start of every header
   private static final String headerPrefix = Integer.toHexString(124).toUpperCase();
   /**
    * toHexString followed by upper-casing turns 124 into "7C" and 94 into "5E". So each header
    * begins "7C5E|".
    */
   private static final String headerSuffix = Integer.toHexString(94).toUpperCase();
   private ConnectionMode connectionMode;
   private String authCode;
   private String installId;
   private String userName;
   private String device;
   private String orgId;
   private MessageType2 type;
   private String timestamp;
   private String traceId;
   private String langCode;
   private String serverId;
   private String versionTag;
   private boolean sendClientType;
   private boolean passwordSent;
   private int sequence;
   private String password;
   private boolean extendedFormat;

   /**
    * Every field starts empty so that appendField skips unset ones. loadSession then overwrites
    * them, and sequence is set back to 0 afterwards, which cancels the increment loadSession made.
    */
   protected MessageRequest(MessageType2 type, RequestContext context) {
      this.connectionMode = ConnectionMode.None;
      this.authCode = "";
      this.installId = "";
      this.userName = "";
      this.device = "";
      this.orgId = "";
      this.timestamp = "";
      this.traceId = "";
      this.langCode = "";
      this.serverId = "";
      this.versionTag = "";
      this.sendClientType = false;
      this.passwordSent = false;
      this.sequence = 0;
      this.password = "";
      this.extendedFormat = false;
      this.type = type;
      this.loadSession(context);
      this.sequence = 0;
   }

   /**
    * Anonymous users get Casual, and others take the mode from the session's ConfigStore. With no
    * session or no store, the mode stays None.
    */
   private void resolveConnectionMode(String user) {
      this.connectionMode = ConnectionMode.None;
      ClientSession session = AppMain.appRepository;
      if(session != null) {
         if(CustomAppResourceHandler.isAnonymous(user)) {
            this.connectionMode = ConnectionMode.Casual;
         } else {
            ConfigStore store = session.configStore;
            if(store != null) {
               this.connectionMode = store.getDeviceLicenseMode();
            }
         }

      }
   }

   /**
    * Takes the last install id from the shared ConfigStore. Without a session or a store it stays
    * empty, and the INSTID field is left out of the header.
    */
   private void loadInstallId() {
      this.installId = "";
      ClientSession session = AppMain.appRepository;
      if(session != null) {
         ConfigStore store = session.configStore;
         if(store != null) {
            this.installId = store.getLastInstance();
         }
      }
   }

   /**
    * Each call sets a fresh UTC timestamp in yyyy-MM-dd HH:mm:ss form and a new trace id, and adds
    * one to sequence. userName must be assigned before resolveConnectionMode, which reads it to
    * choose Casual.
    */
   public void loadSession(RequestContext context) {
      this.timestamp = Services.dateFormatter.formatUtcWith(new Date(), "yyyy-MM-dd HH:mm:ss");
      this.traceId = Services.fileOptions.newTraceId();
      this.authCode = context.getAuthToken();
      this.password = context.getSessionKey();
      this.loadInstallId();
      this.userName = context.getUserName();
      this.device = context.getLogOnName();
      this.serverId = context.getPlatformId();
      this.resolveConnectionMode(this.userName);
      this.versionTag = context.getClientVersion();
      this.orgId = context.getOrgId();
      this.langCode = context.getLanguageCode();
      ++this.sequence;
   }

   public String getServerId() {
      return this.serverId;
   }

   /**
    * The payload is built first because the header needs its length. A failed header returns "",
    * and a null or empty payload gives the header alone. Example: a 12-character payload puts
    * LEN^12| at the end of the header, followed by the payload itself.
    */
   public String buildMessage() {
      StringBuilder builder = new StringBuilder();
      String payload = this.buildPayload();
      if(!this.appendHeader(builder, payload)) {
         return "";
      } else {
         try {
            if(payload != null && payload.length() > 0) {
               builder.append(payload);
            }
         } catch (Exception e) {
            return "";
         }

         return builder.toString();
      }
   }

   protected abstract String buildPayload();

   public MessageType2 getType() {
      return this.type;
   }

   public String getVersionTag() {
      return this.versionTag;
   }

   public int getSequence() {
      return this.sequence;
   }

   public String getTimestamp() {
      return this.timestamp;
   }

   public boolean isExtendedFormat() {
      return this.extendedFormat;
   }

   public String getDevice() {
      return this.device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   public void setSendClientType(boolean sendClientType) {
      this.sendClientType = sendClientType;
   }

   // writes "key^value|"; an empty value is skipped unless always is set
   protected void appendField(String key, String value, boolean always, StringBuilder builder) {
      // With always set, a null value is written as empty, e.g. key "X" gives "X^|". Without
      // always, both null and "" write nothing.
      if(always || value != null && value.length() > 0) {
         builder.append(key);
         builder.append('^');
         if(value == null) {
            value = "";
         }

         builder.append(value);
         builder.append('|');
      }

   }

   /**
    * Writes the field even when the value is null or empty.
    */
   protected void appendValue(String key, String value, StringBuilder builder) {
      this.appendField(key, value, true, builder);
   }

   protected MessageRequest(MessageType2 type, RequestContext context, boolean extendedFormat) {
      this.connectionMode = ConnectionMode.None;
      this.authCode = "";
      this.installId = "";
      this.userName = "";
      this.device = "";
      this.orgId = "";
      this.timestamp = "";
      this.traceId = "";
      this.langCode = "";
      this.serverId = "";
      this.versionTag = "";
      this.sendClientType = false;
      this.passwordSent = false;
      this.sequence = 0;
      this.password = "";
      this.extendedFormat = false;
      this.type = type;
      this.extendedFormat = extendedFormat;
      this.loadSession(context);
      this.sequence = 0;
   }

   /**
    * Flags are always written, as key^1| or key^0|.
    */
   protected void appendFlag(String key, boolean value, StringBuilder builder) {
      this.appendField(key, value?"1":"0", true, builder);
   }

   /**
    * Header fields follow a fixed order, but optional ones are skipped when empty, so field
    * positions can shift. Any exception, e.g. a null type, makes this return false, and
    * buildMessage then returns "".
    */
   private boolean appendHeader(StringBuilder builder, String payload) {
      try {
         builder.append("");
         builder.append(headerPrefix);
         builder.append(headerSuffix);
         builder.append('|');
         this.appendField("MSG", this.type.getValue(), true, builder);
         this.appendField("AUTH", this.authCode, false, builder);
         // Written with an empty key whenever it is non-null, even when empty.
         if(this.password != null) {
            this.appendValue("", this.password, builder);
         }

         this.appendField("INSTID", this.installId, false, builder);
         this.appendField("USER", this.userName, false, builder);
         this.appendField("LANG", this.langCode, false, builder);
         this.appendField("ORG", this.orgId, false, builder);
         this.appendField("DEV", this.device, false, builder);
         this.appendField("DEVPL", "Android", false, builder);
         // The client-type flag is sent as a keyless "^1|" only after setSendClientType(true).
         if(this.sendClientType) {
            this.appendFlag("", true, builder);
         }

         this.appendField("", this.versionTag, false, builder);
         this.appendField("TCVER", Services.fileOptions.getBuildVersion(), true, builder);
         this.appendField("CLNTYP", Services.fileOptions.getAppName(), true, builder);
         this.appendField("", this.timestamp, false, builder);
         this.appendFlag("PASS", this.passwordSent, builder);
         this.appendField("", this.connectionMode.getCode(), true, builder);
         this.appendField("TRCID", this.traceId, false, builder);
         // A null payload counts as length 0. The text "0" is non-empty, so LEN is always present.
         this.appendField("LEN", Integer.toString(payload == null?0:payload.length()), false, builder);
         builder.append('\u001e');
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * This is the only constructor that sets passwordSent, which the header sends as PASS^1| or
    * PASS^0|.
    */
   protected MessageRequest(MessageType2 type, boolean passwordSent, RequestContext context, boolean extendedFormat) {
      this(type, context, extendedFormat);
      this.passwordSent = passwordSent;
   }
}
