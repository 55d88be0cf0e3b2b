/*
 * Sends a SendFileToServer request whose payload is the file name and size as keyless fields.
 * "^1|" is added only when includeContent is true, and no trailing separator follows. Example:
 * "a.txt", 42, true gives "^a.txt|^42|^1|".
 */
package app.comm.status;

public final class SendFileRequest extends MessageRequest {
   private String fileName;
   private long fileSize;
   private boolean includeContent;

   public SendFileRequest(RequestContext context, String fileName, long fileSize, boolean includeContent) {
      super(MessageType2.SendFileToServer, context, false);
      this.fileName = "";
      this.fileSize = 0L;
      this.fileName = fileName;
      this.fileSize = fileSize;
      this.includeContent = includeContent;
   }

   @Override
   protected String buildPayload() {
      StringBuilder builder = new StringBuilder();

      String result;
      build: {
         try {
            this.appendValue("", this.fileName, builder);
            this.appendValue("", Long.toString(this.fileSize), builder);
            if(this.includeContent) {
               this.appendFlag("", this.includeContent, builder);
            }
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
