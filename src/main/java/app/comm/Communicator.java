/*
 * Maps each request type to the CacheEntry subclass that will parse its reply, sends the request
 * through the shared MessageExchange, and turns the outcome into a ReplyStatus. On success,
 * sendRequest appends the formatted reply to the caller's StringBuilder. On failure, it logs the
 * exception and, if comm-error metrics were enabled when the call started, records a metric with
 * the elapsed time. The exchange set in the constructor is reused for every request.
 */
package app.comm;

import android.util.Log;

import c.b.a.cache.CacheEntry;
import c.b.a.cache.CopyFileCacheEntry;
import c.b.a.cache.DrainingFileCacheEntry;
import c.b.a.cache.FileCacheEntry;
import c.b.a.cache.MemoryCacheEntry;
import c.b.a.cache.PlainFileCacheEntry;
import c.b.a.cache.VerifyingFileCacheEntry;
import app.cache.list.StorageLocation;
import app.localdb.ReplyStatus;
import app.comm.status.MessageType;
import app.comm.status.MessageType2;
import app.util.ByteHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.scanner.Preconditions;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;

/**
 * Sends client requests to the server and receives the responses.
 */
public class Communicator {

    MessageExchange exchange;

    public Communicator(MessageExchange exchange) {
        Preconditions.checkNotNull(exchange);
        this.exchange = exchange;
    }

    public static Class<? extends CacheEntry> getMessageClass(MessageType2 requestType) {
        switch (requestType) {
            case LogLocationData:
            case LogPaymentTransaction:
            case PingUTC:
            case Download:
            case UserLogOn:
            case UserChangePassword:
            case GetUserFile:
            case GetUserFileDateTime:
            case GetDeviceFile:
            case GetDeviceFileDateTime:
            case GetRolesFile:
            case GetRolesFileDateTime:
            case GetLangMainFile:
            case GetLangMainFileDateTime:
            case GetLangUserFile:
            case GetLangUserFileDateTime:
            case TerminateUser:
            case ElectronicSignature:
            case LogOffUser:
            case Output:
            case GetAppList:
            case GetScriptListOld:
            case RequestDatabaseSync:
            case GetEnvironmentList:
            case SignatureCapture:
            case SendEmail:
            case GetAssetListForApp:
            case GetAssetListForScriptOld:
            case GetSecurityProfile:
            case GetSecurityProfileDateTime:
            case GetPlatforms:
            case TableColumns:
            case GetOrgUnitFile:
            case GetOrgUnitFileDateTime:
            case SendFileToServer:
            case GetSpecifiedFileDateTime:
            case GetConfigFileDateTime:
            case GetConfigFile:
            case SendNotification:
            case MarkNotification:
            case FunctionCall:
            case GetNotificationList:
            case GetNotification:
            case NotificationRegistration:
                // Every class returned must declare a constructor taking exactly InputStream, or
                // exactly InputStream, FileTransfer and FilePathResolver; otherwise
                // MessageExchange.send returns null.
                return MemoryCacheEntry.class;
            case GetAppFile:
            case GetScriptFileOld:
                return CopyFileCacheEntry.class;
            case GetAssetForApp:
            case GetAssetForScriptOld:
                return FileCacheEntry.class;
            case GetSpecifiedFile:
                return DrainingFileCacheEntry.class;
            case RequestTableUpdate:
                return PlainFileCacheEntry.class;
            case RequestFullUpdate:
                return VerifyingFileCacheEntry.class;
        }
        // Request types not listed above reach here. sendRequest then passes a null class into
        // MessageExchange.send, where getDeclaredConstructor throws NullPointerException. The
        // generic Exception handler catches it and the call ends as DataError.
        return null;
    }

    public ReplyStatus sendRequest(String requestText,
                                   MessageType2 requestType,
                                   boolean toMemory,
                                   String fileName,
                                   StringBuilder responseBuilder,
                                   ByteHolder messageData,
                                   StorageLocation location) {
        // The flag is read once and passed to the Stopwatch and to each logging helper, which
        // write nothing when it is false.
        boolean metricsEnabled = Metrics.shouldLogCommErrorMetric();
        Stopwatch timer = new Stopwatch(metricsEnabled);
        Class<? extends CacheEntry> messageClass = getMessageClass(requestType);
        try {
            responseBuilder.append(invokeMessage(messageClass, requestText, fileName));
            return ReplyStatus.BytesRead;
        } catch (SocketTimeoutException e) {
            Services.fileOptions.logError(1, "Socket Exception", e);
            // Timeout and encoding failures are both recorded as comm-error records under the
            // action name SocketError. Every other failure becomes a server-error record keyed by
            // the request's category.
            logCommError(metricsEnabled, timer, "SocketError", requestType, e.toString());
            return ReplyStatus.NoConnection;
        } catch (UnsupportedEncodingException e) {
            Services.fileOptions.logError(1, "UnsupportedEncodingException", e);
            logCommError(metricsEnabled, timer, "SocketError", requestType, e.toString());
            return ReplyStatus.DataError;
        } catch (InstantiationException e) {
            Services.fileOptions.logError(1, "InstantiationException", e);
            logCommErrorForRequest(metricsEnabled, timer, requestType, e.toString());
        } catch (IllegalAccessException e) {
            Services.fileOptions.logError(1, "IllegalAccessException", e);
            logCommErrorForRequest(metricsEnabled, timer, requestType, e.toString());
        } catch (InvocationTargetException e) {
            Services.fileOptions.logError(1, "InvocationTargetException", e);
            logCommErrorForRequest(metricsEnabled, timer, requestType, e.toString());
            // Constructor.newInstance wraps any exception thrown inside the parser's constructor
            // in this type, so it is reported as a response read error.
            return ReplyStatus.ResponseErrorRead;
        } catch (IOException e) {
            Services.fileOptions.logError(1, "IOException", e);
            logCommErrorForRequest(metricsEnabled, timer, requestType, e.toString());
            return ReplyStatus.ReadError;
        } catch (Exception e) {
            // Unknown exception
            Services.fileOptions.logError(1, "Exception", e);
            logCommErrorForRequest(metricsEnabled, timer, requestType, e.toString());
        }
        // For the three fall-through cases, the metric is written twice: once with the exception
        // text and once with Data Error.
        logCommErrorForRequest(metricsEnabled, timer, requestType, "Data Error");
        return ReplyStatus.DataError;
    }

    /**
     * Forwards to MessageExchange.send and lets its checked reflection and IO exceptions reach
     * sendRequest, which maps them to a ReplyStatus.
     */
    private <T extends CacheEntry> String invokeMessage(Class<T> dest, String requestText, String fileName)
            throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        try {
            // Lets the NoSuchMethodException handler below compile
            if (false) {
                throw (NoSuchMethodException) null;
            }
            return exchange.send(dest, requestText, fileName);
        } catch (NoSuchMethodException e) {
            Services.fileOptions.logError(1,
                    "NoSuchMethodException messenger cannot construct a " + dest +
                            ". Make sure " + dest + "has an appropriate constructor signature", null);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logs the elapsed time under the logcat tag CommError and writes a comm-error record with the
     * duration as a string, e.g. 1500 ms is written as "1500".
     */
    private void logCommError(boolean metricsEnabled, Stopwatch timer, String actionName, MessageType2 requestType, String errorMsg) {
        if (metricsEnabled) {
            long durationMs = timer.elapsedMillis();
            Log.d("CommError", "Exec time is " + durationMs + " Comm Error: " + errorMsg);
            Metrics.writeCommErrorRecord(actionName, errorMsg, requestType, String.valueOf(durationMs));
        }
    }

    /**
     * Like logCommError, but writes a server-error record whose action name comes from the request
     * type's category.
     */
    private void logCommErrorForRequest(boolean metricsEnabled, Stopwatch timer, MessageType2 requestType, String errorMsg) {
        if (metricsEnabled) {
            long durationMs = timer.elapsedMillis();
            Log.d("CommError", "Exec time is " + durationMs + " Comm Error: " + errorMsg);
            Metrics.writeServerErrorRecord(requestName(requestType), errorMsg, requestType, String.valueOf(durationMs));
        }
    }

    /**
     * Passes the enum constant's name to getCategoryFor and returns that category's string form.
     */
    private String requestName(MessageType2 messageType) {
        return MessageType.getCategoryFor(messageType.toString()).toString();
    }

}
