/*
 * The payload of a NextWorldRefreshTokens request is the token alone, as "^token|", with no record
 * separator and no exception guard. A null token gives "^|".
 */
package app.comm.status;

public final class RefreshTokensRequest extends MessageRequest {
   private String token;

   public RefreshTokensRequest(RequestContext context, String token) {
      super(MessageType2.NextWorldRefreshTokens, context, true);
      this.token = token;
   }

   @Override
   protected String buildPayload() {
      StringBuilder builder = new StringBuilder();
      this.appendValue("", this.token, builder);
      return builder.toString();
   }
}
