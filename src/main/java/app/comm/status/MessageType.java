/*
 * Lists the message types, each with a wire name, an ActionType category and two flags. Lookups
 * use a map filled once in the static block. An unknown name is logged at debug level and mapped
 * to UnknownMessageType, whose category is ActionType.Other. getName returns the wire name, which
 * differs from the constant name for some entries; for example, RequestFullDBUpdate sends
 * "RequestFullDbUpdate".
 */
package app.comm.status;

import android.util.Log;

import app.device.ActionType;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
   /**
    * Every constant passes true for authRequired. Each file fetch that has a DateTime twin passes
    * true for offlineAllowed, and every DateTime entry passes false.
    */
   AppActivityDuration("AppActivityDuration", ActionType.AppActivityTime, true, false),
   GetAppAsset("GetAppAsset", ActionType.AppRetrieval, true, true),
   GetAppFile("GetAppFile", ActionType.AppRetrieval, true, true),
   GetAppList("GetAppList", ActionType.UserLogon, true, true),
   GetAssetListForApp("GetAssetListForApp", ActionType.AppRetrieval, true, true),
   GetConfigFile("GetConfigFile", ActionType.UserLogon, true, true),
   GetConfigFileDateTime("GetConfigFileDateTime", ActionType.UserLogon, true, false),
   GetDeviceFile("GetDeviceFile", ActionType.UserLogon, true, true),
   GetDeviceFileDateTime("GetDeviceFileDateTime", ActionType.UserLogon, true, false),
   GetEnvironmentList("GetEnvironmentList", ActionType.DataReplication, true, true),
   GetFileAtPath("GetFileAtPath", ActionType.UserLogon, true, true),
   GetLangMainFile("GetLangMainFile", ActionType.UserLogon, true, true),
   GetLangMainFileDateTime("GetLangMainFileDateTime", ActionType.UserLogon, true, false),
   GetLangUserFile("GetLangUserFile", ActionType.UserLogon, true, true),
   GetLangUserFileDateTime("GetLangUserFileDateTime", ActionType.UserLogon, true, false),
   GetNotification("GetNotification", ActionType.Other, true, false),
   GetNotificationList("GetNotificationList", ActionType.Other, true, false),
   GetOrgUnitFile("GetOrgUnitFile", ActionType.UserLogon, true, true),
   GetOrgUnitFileDateTime("GetOrgUnitFileDateTime", ActionType.UserLogon, true, false),
   GetPlatforms("GetPlatforms", ActionType.UserLogon, true, true),
   GetRolesFile("GetRolesFile", ActionType.UserLogon, true, true),
   GetRolesFileDateTime("GetRolesFileDateTime", ActionType.UserLogon, true, false),
   GetSecurityProfile("GetSecurityProfile", ActionType.UserLogon, true, true),
   GetSecurityProfileDateTime("GetSecurityProfileDateTime", ActionType.UserLogon, true, false),
   GetSpecifiedFileDateTime("GetSpecifiedFileDateTime", ActionType.UserLogon, true, false),
   GetUserFile("GetUserFile", ActionType.UserLogon, true, true),
   GetUserFileDateTime("GetUserFileDateTime", ActionType.UserLogon, true, false),
   GetRequestStatus("GetRequestStatus", ActionType.UserLogon, true, false),
   LogLocationData("LogLocationData", ActionType.Other, true, true),
   LogOffUser("LogOffUser", ActionType.UserLogon, true, false),
   MarkNotification("MarkNotification", ActionType.Other, true, false),
   NotificationRegistration("NotificationRegistration", ActionType.UserLogon, true, false),
   Ping("Ping", ActionType.UserLogon, true, false),
   /**
    * PingUTC sends the same wire name as Ping, so getName cannot tell them apart. fromName still
    * can.
    */
   PingUTC("Ping", ActionType.UserLogon, true, false),
   RequestDatabaseSync("RequestDatabaseSync", ActionType.DataReplication, true, true),
   RequestFullDBUpdate("RequestFullDbUpdate", ActionType.DataReplication, true, true),
   RequestTableUpdate("RequestTableUpdate", ActionType.DataReplication, true, true),
   ServerVersion("ServerVersion", ActionType.UserLogon, true, false),
   TableColumns("TableColumns", ActionType.DataReplication, true, false),
   TerminateUser("TerminateUser", ActionType.Other, true, false),
   UnknownMessageType("UnknownMessageType", ActionType.Other, true, false),
   UserChangePassword("UserChangePassword", ActionType.Other, true, false),
   UserLogOn("UserLogOn", ActionType.UserLogon, true, false),
   GetGlobalConfigElements("GetGlobalConfigElements", ActionType.UserLogon, true, true),
   GetDecisionTable("GetDecisionTable", ActionType.UserLogon, true, true),
   UpdateServerTable("UpdateServerTable", ActionType.Other, true, false),
   GetHelpURL("GetHelpUrl", ActionType.Other, true, false);

   /**
    * Filled once in the static block; the code here only reads it after that.
    */
   private static final Map<String, MessageType> BY_NAME = new HashMap<>();
   private String name;
   private ActionType category;
   private boolean authRequired;
   private boolean offlineAllowed;

   static {
      // lookup is keyed by the constant's name, not by its wire name
      for(MessageType type : values()) {
         BY_NAME.put(type.toString(), type);
      }

   }

   private MessageType(String name, ActionType category, boolean authRequired, boolean offlineAllowed) {
      this.name = name;
      this.category = category;
      this.authRequired = authRequired;
      this.offlineAllowed = offlineAllowed;
   }

   public boolean isAuthRequired() {
      return this.authRequired;
   }

   public boolean isOfflineAllowed() {
      return this.offlineAllowed;
   }

   /**
    * The lookup is case-sensitive: "GetHelpURL" finds GetHelpURL, but its wire name "GetHelpUrl"
    * returns UnknownMessageType. A null name also gives UnknownMessageType, because HashMap
    * accepts a lookup with a null key.
    */
   public static MessageType fromName(String typeName) {
      MessageType type = BY_NAME.get(typeName);
      if(type == null) {
         Log.d("DSICommMetric", "UnknownMessageType: " + typeName);
      }

      return type == null?UnknownMessageType:type;
   }

   public String getName() {
      return this.name;
   }

   public String getCategoryName() {
      return this.category.toString();
   }

   /**
    * Same lookup as fromName, but returns only the category. An unknown name falls back to
    * UnknownMessageType's category, ActionType.Other.
    */
   public static ActionType getCategoryFor(String typeName) {
      MessageType type = BY_NAME.get(typeName);
      if(type == null) {
         Log.d("DSICommMetric", "UnknownMessageType: " + typeName);
      }

      ActionType category = type == null?null:type.category;
      return category == null?UnknownMessageType.category:category;
   }
}
