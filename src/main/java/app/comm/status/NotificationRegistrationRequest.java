/*
 * Sends a NotificationRegistration message. Its payload is the registration id as "ANID^id|"
 * followed by the 0x1E separator, and ANID is written even when the id is empty.
 */
package app.comm.status;

public class NotificationRegistrationRequest extends MessageRequest {
   private String registrationId;

   public NotificationRegistrationRequest(RequestContext context, String registrationId) {
      super(MessageType2.NotificationRegistration, context, false);
      this.registrationId = registrationId;
   }

   @Override
   protected String buildPayload() {
      StringBuilder builder = new StringBuilder();

      String result;
      build: {
         try {
            this.appendValue("ANID", this.registrationId, builder);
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
