/*
 * Builds a RequestDatabaseSync request. The name, columns and values go to ParameterizedRequest,
 * and appendBody adds the table name as a keyless field, e.g. "^orders|".
 */
package app.comm.status;

import java.util.Map;

public final class DatabaseSyncRequest extends ParameterizedRequest {
   private String tableName;

   public DatabaseSyncRequest(RequestContext context, String tableName, String name, String[] columns, Map<String, String> values) {
      super(MessageType2.RequestDatabaseSync, context, name, columns, values);
      this.tableName = tableName;
   }

   @Override
   protected void appendBody(StringBuilder builder) {
      this.appendValue("", this.tableName, builder);
   }
}
