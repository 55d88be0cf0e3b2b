/*
 * Maps each connection mode to a short code, which MessageRequest writes into every header, and to
 * a longer label. The two static lookups turn either text back into a constant.
 */
package app.comm.status;

public enum ConnectionMode {
   None("None", "DeviceNone"),
   Full("Full", "DeviceFull"),
   Casual("Casual", "DeviceCasualConnections");

   private String code;
   private String label;

   private ConnectionMode(String code, String label) {
      this.code = code;
      this.label = label;
   }

   /**
    * The match ignores case, so "full" gives Full. An unmatched or null code returns null, not a
    * default.
    */
   public static ConnectionMode fromCode(String code) {
      for(ConnectionMode mode : values()) {
         if(mode.code.equalsIgnoreCase(code)) {
            return mode;
         }
      }

      return null;
   }

   /**
    * The match ignores case, e.g. "devicefull" gives Full. Any other text, null included, returns
    * the caller's defaultMode.
    */
   public static ConnectionMode fromLabel(String label, ConnectionMode defaultMode) {
      for(ConnectionMode mode : values()) {
         if(mode.label.equalsIgnoreCase(label)) {
            return mode;
         }
      }

      return defaultMode;
   }

   public String getCode() {
      return this.code;
   }
}
