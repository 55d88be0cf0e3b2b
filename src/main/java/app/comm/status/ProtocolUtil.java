/*
 * Holds shared protocol constants and the current server version. The version is a public static
 * field, starting as MEPServerVersionLatest, that any caller may reassign and that getDelimiter
 * reads on every call.
 */
package app.comm.status;

public final class ProtocolUtil {
   public static final byte[] endMarkerBytes = new byte[]{(byte)126, (byte)69};
   public static final byte[] emptyBytes = new byte[0];
   public static ServerVersion serverVersion;

   public static final boolean containsTab(String value) {
      // The value must be non-null. 9 is the tab character.
      return value.indexOf(9) >= 0;
   }

   // servers up to 7.7 use a tab, newer ones use 0x04
   public static char getDelimiter() {
      return (char)(serverVersion.ordinal() <= ServerVersion.MEPServerVersion7_7.ordinal()?9:4);
   }

   static {
      serverVersion = ServerVersion.MEPServerVersionLatest;
   }
}
