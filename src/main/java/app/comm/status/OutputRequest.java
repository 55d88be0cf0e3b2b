/*
 * Builds an Output message. Its user, organisation, device and language fields come from the
 * constructor arguments rather than the session, followed by environment, version, sequence, UTC
 * time and time reference. Every field goes through appendValue, so each one is written even when
 * empty. The payload ends with endTag between two 0x1E separators.
 */
package app.comm.status;

import app.util.DateUtils;

import java.util.Date;

public final class OutputRequest extends MessageRequest {
   private String userId;
   private String orgId2;
   private String deviceId;
   private String languageCode;
   private String environment;
   private String versionTag2;
   private String sequence2;
   private String utcTime;
   private String payloadA;
   private String endTag;
   private String timeRef;

   public OutputRequest(RequestContext context, String userId, String orgId2, String deviceId, String languageCode, String environment, String payloadA, String versionTag2, String sequence2, Date utcDate, String endTag, String timeRef) {
      super(MessageType2.Output, context, false);
      this.userId = userId;
      this.orgId2 = orgId2;
      this.deviceId = deviceId;
      this.languageCode = languageCode;
      this.environment = environment;
      this.versionTag2 = versionTag2;
      this.sequence2 = sequence2;
      // The date is turned into text here at construction. Later changes to the caller's Date
      // object therefore do not reach the payload.
      this.utcTime = DateUtils.formatDate(utcDate, "");
      this.payloadA = payloadA;
      this.endTag = endTag;
      this.timeRef = timeRef;
   }

   @Override
   protected String buildPayload() {
      StringBuilder builder = new StringBuilder();

      String result;
      build: {
         try {
            // Keyless fields are written by position only. For example, userId "u1" and orgId2
            // "o2" give "^u1|^o2|".
            this.appendValue("", this.userId, builder);
            this.appendValue("", this.orgId2, builder);
            this.appendValue("", this.deviceId, builder);
            this.appendValue("", this.languageCode, builder);
            this.appendValue("", this.payloadA, builder);
            this.appendValue("ENV", this.environment, builder);
            this.appendValue("", this.versionTag2, builder);
            this.appendValue("SEQ", this.sequence2, builder);
            this.appendValue("UTC", this.utcTime, builder);
            this.appendValue("TREF", this.timeRef, builder);
            builder.append('\u001e');
            // endTag is appended as raw text, not as a key^value field.
            builder.append(this.endTag);
            builder.append('\u001e');
         } catch (Exception e) {
            break build;
         }

         result = builder.toString();
         return result;
      }

      result = null;
      return result;
   }
}
