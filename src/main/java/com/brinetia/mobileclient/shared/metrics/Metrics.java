package com.brinetia.mobileclient.shared.metrics;

import android.util.Log;

import app.comm.status.MessageType;
import app.comm.status.MessageType2;
import app.comm.status.ProtocolUtil;
import app.device.ActionCategory;
import app.device.ActionType;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.Date;

public class Metrics
{

    private static String actionId;

    /**
     * Constructs a string with data elements collected and writes it to Metrics file for logging purposes
     * 
     * @param actionCategory
     * @param actionType
     * @param dt1
     * @param dt2
     * @param duration
     * @param guid
     */
    public static void writeRecord(ActionCategory actionCategory, ActionType actionType, String dt1, String dt2, String duration, String guid)
    {
        Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFile method: ");

        String data = createRecordString(dt1, dt2, duration, guid, null, actionType.toString(), actionCategory.toString(), AppMain.appRepository);
        MetricsLoggerService.writeToFile(data);
    }

    /**
     * Constructs a string with data elements collected and writes it to Metrics file for logging purpose (Server
     * Error).
     * 
     * @param dt1
     * @param dt2
     * @param messageType
     * @param duration
     */

    public static void writeServerErrorRecord(String dt1, String dt2, MessageType2 messageType, String duration)
    {
        // Check the eligibility of posting the metrics record
        if (shouldLogCommErrorMetric())
        {
            Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommError method: ");

            String data = createRecordString(dt1, dt2, messageType.toString(), duration, null, ActionType.ServerError.toString(), ActionCategory.ERROR.toString(),
                    AppMain.appRepository);
            MetricsLoggerService.writeToFile(data);
        }

    }

    public static boolean shouldLogCustomMetric()
    {
        ClientSession session = AppMain.appRepository;
        if (session == null)
        {
            Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:" + "shouldLogCustomMetric" + " ==> Session is null");
            return false;
        }
        if (!session.securityProfile.platformMetricsLogCustom || !session.configStore.getEnabled())
            return false;
        return true;
    }

    public static boolean shouldLogSystemMetric()
    {
        ClientSession session = AppMain.appRepository;
        if (session == null)
        {
            Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:" + "shouldLogSystemMetric" + " ==> Session is null");
            return false;
        }
        if (session.configStore == null)
        {
            return session.securityProfile.platformMetricsLogSystem;
        }
        
        if (!session.securityProfile.platformMetricsLogSystem || !session.configStore.getEnabled())
            return false;
        
        return true;   
    }

    /**
     * Constructs a string with data elements collected and writes it to Metrics file for logging purposes
     * 
     * @param actionCategory
     * @param actionId
     * @param dt1
     * @param dt2
     * @param duration
     * @param guid
     */
    public static void writeRawRecord(ActionCategory actionCategory, String actionId, String dt1, String dt2, String duration, String guid)
    {
        Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFile method: ");

        String data = createRecordString(dt1, dt2, duration, guid, null, actionId, actionCategory.toString(), AppMain.appRepository);
        MetricsLoggerService.writeToFile(data);
    }

    /**
     * Constructs a string with data elements collected and writes it to Metrics file for logging purposes (App Error). We
     * use ActionType.AppError.toString() for action in this case.
     */
    public static void writeAppErrorRecord(String dt1)
    {
        if (shouldLogCommErrorMetric())
        {
            Log.i("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForAppError method: ");

            String data = createRecordString(dt1, dt1, null, null, null, ActionType.AppError.toString(), ActionCategory.ERROR.toString(), AppMain.appRepository);

            MetricsLoggerService.writeToFile(data);
        }
    }

    /**
     * Constructs a string with data elements collected and writes it to Metrics file.
     * 
     * @param actionType
     * @param dt1
     * @param dt2
     * @param duration
     * @param guid
     * @param payload
     */

    public static void writeAppItemRecord(ActionType actionType, String dt1, String dt2, String duration, String guid, String payload)
    {

        Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForAppItem method: ");
        String data = createRecordString(dt1, dt2, duration, guid, payload, actionType.toString(), actionType.getCategoryLabel(), AppMain.appRepository);

        MetricsLoggerService.writeToFile(data);
    }

    /**
     * Constructs a string from communication event and writes it to Metrics file
     * 
     * @param message
     * @param dt1
     * @param dt2
     * @param duration
     * @param guid
     */
    public static void writeCommMessageRecord(MessageType message, String dt1, String dt2, String duration, String guid)
    {
        Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommMessage method: ");

        String data = createRecordString(message.getName(), dt1, dt2, duration, guid, message.getCategoryName(), ActionCategory.SYSTEM.toString(),
                AppMain.appRepository);
        MetricsLoggerService.writeToFile(data);
    }

    public static boolean shouldLogCommErrorMetric()
    {
        ClientSession session = AppMain.appRepository;
        if (session == null)
        {
            Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:" + "shouldLogCommErrorMetric" + " ==> Session is null");
            return false;
        }
        if (!session.securityProfile.platformMetricsLogError || !session.configStore.getEnabled())
            return false;
        return true;
    }

    /**
     * Constructs a string from communication error event and writes it to Metrics file
     * 
     * @param dt1
     * @param dt2
     * @param messageType
     * @param duration
     */
    public static void writeCommErrorRecord(String dt1, String dt2, MessageType2 messageType, String duration)
    {
        if (shouldLogCommErrorMetric())
        {
            Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommError method: ");

            String data = createRecordString(dt1, dt2, messageType.toString(), duration, null, ActionType.CommError.toString(), ActionCategory.ERROR.toString(),
                    AppMain.appRepository);
            MetricsLoggerService.writeToFile(data);
        }
    }

    public static boolean shouldLogAuthMetric(MessageType message)
    {
        if (!message.isAuthRequired())
            return false;
        ClientSession session = AppMain.appRepository;
        if (!session.securityProfile.platformMetricsLogSystem || !session.configStore.getEnabled())
            return false;
        return true;
    }

    /**
     * Construct a record string from the parameters collected from different Metrics triggers
     * 
     * @param eventId
     * @param dt1
     * @param dt2
     * @param duration
     * @param guid
     * @param event
     * @param eventCategory
     * @param sess
     * @return - String
     */
    private static String createRecordString(String eventId, String dt1, String dt2, String duration, String guid, String event, String eventCategory,
            ClientSession sess)
    {
        Log.d("MetricsLoggerHelper", "Inside createMetricsRecordString method: ");

        StringBuilder sb = new StringBuilder();

        // apid - appid
        if (!StringUtils.isEmpty(sess.appPrefix))
            appendField("apid", sess.appPrefix, sb);
        else
            appendField("apid", sess.currentAppFile, sb);

        // apv - appversion
        appendField("apv", sess.appVersion, sb);

        // pro - product
        appendField("pro", sess.appProduct, sb);

        // env - environment
        appendField("env", sess.appProduct, sb);

        // dev - device name
        appendField("dev", sess.configStore.getDeviceName(), sb);

        // dtyp - device type
        appendField("dtyp", "Android", sb);

        // User + OrgId
        if (!StringUtils.isEmpty(sess.getCurrentUser().getUserId()))
        {
            // usr - user
            appendField("usr", sess.getCurrentUser().getUserId(), sb);

            // orgid - orgid
            appendField("orgid", sess.getCurrentUser().getOrganizationalUnit(), sb);
        }
        else
        {
            // usr - user
            appendField("usr", null, sb);

            // orgid - orgid
            appendField("orgid", null, sb);
        }

        // time
        appendField("time", Services.dateFormatter.formatLocalStamp(new Date()), sb);

        // utc
        appendField("utc", Services.dateFormatter.formatUtcStamp(new Date()), sb);

        // evcat
        appendField("evcat", eventCategory, sb);

        // evid
        appendField("evid", eventId, sb);

        // guid
        appendField("guid", guid, sb);

        // evt
        appendField("evt", event, sb);

        // dt1
        appendField("dt1", dt1, sb);

        // dt2
        appendField("dt2", dt2, sb);

        // dur
        appendField("dur", duration, sb);

        // actid
        appendField("actid", actionId, sb);

        if (sb.length() > 0)
            sb.setCharAt(sb.length() - 1, '\u0001');

        Log.d("MetricsLoggerHelper", "Record string to be written to file is: " + sb.toString());

        return sb.toString();
    }

    private static void appendField(String fieldName, String fieldValue, StringBuilder sb)
    {
        if (fieldValue == null)
            return;
        sb.append(fieldName).append("\u0003").append(fieldValue).append(ProtocolUtil.getDelimiter());
    }

    public static String getActionId()
    {
        return actionId;
    }

    public static void setActionId(String id)
    {
        actionId = id;
    }

}
