/*
 * Buffers metrics records in a local file and periodically uploads them to the server. Metrics
 * calls writeToFile, which appends each record under a shared lock and keeps a running record
 * count; once that count reaches 4000, it first rewrites the file without its oldest records.
 * initService starts the service with an Intent that carries a frequency in minutes.
 * onHandleIntent converts that frequency to milliseconds and schedules a TimerTask on the shared
 * static Timer that calls sendDataToServer. That method reads the whole file, frames it as a
 * platform metrics request and deletes the file after a 200 result; all of this state lives in
 * static fields shared by every instance.
 */
package com.brinetia.mobileclient.shared.metrics;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.comm.CommClient;
import app.comm.PlatformMetricsReporter;
import app.comm.status.MessageRequest;
import app.comm.status.PlatformMetricsRequest;
import app.comm.status.RequestContext;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service class which does all the work for Metrics Logging module.
 * 
 */

public class MetricsLoggerService extends IntentService implements RequestContext
{
    /**
     * Set by initService and used by stopMetricsLoggerService to reach stopService, then cleared
     * once the service is stopped.
     */
    static private MetricsLoggerService instance;

    /**
     * Shared by all instances; cancelTimer sets it to null and the constructor creates a new one,
     * since a cancelled java.util.Timer cannot schedule further tasks.
     */
    private static Timer timer;

    // interval in ms at which the stored data is sent to the server
    private static int sendFrequency;

    // if its true, the timer task cancels itself
    private static boolean stopReporting = true;

    /**
     * Set true at the end of onHandleIntent and false in stopService; initService checks it so a
     * second reporting loop is not started.
     */
    private static boolean running = false;
    /**
     * Number of '|'-terminated records in the data file, where -1 means not yet counted, so the
     * first writeToFile scans the file with countRecords; reset to 0 after a successful upload.
     */
    private static int storedRecordCount = -1;

    // object used to synchronize access to the local data file
    private static final Object lock = new Object();

    public MetricsLoggerService()
    {
        // The name passed to IntentService labels its worker thread, on which onHandleIntent runs.
        super("Sample App MetricsLoggerService");
        // The shared timer is created once and reused by later instances, such as the one built in
        // initService and the one Android creates for startService.
        if (timer == null)
            timer = new Timer();
               Log.d("MetricsLoggerService", "Inside  MetricsLoggerService constructor: Timer started ");

    }

    /**
     * Removes the oldest records from the file and returns a writer appending to it.
     */
    private static BufferedWriter discardOldEntries(File file)
    {
        File tempFile = getTempFile();
        // The current data is moved aside so the original file name can be rewritten from the kept
        // records.
        file.renameTo(tempFile);

        int countToSkip = 0;
        // With more than 10 stored records exactly 10 are dropped: for 4000 stored, countToSkip =
        // 4000 - 3990 = 10. With 10 or fewer, nothing is skipped and the file is copied unchanged.
        if (storedRecordCount > 10)
            countToSkip = storedRecordCount - (storedRecordCount - 10);

        BufferedReader in = null;
        BufferedWriter out = null;
        char[] buffer = new char[1024];
        try
        {
            int charsRead;
            in = new BufferedReader(new FileReader(tempFile));
            out = new BufferedWriter(new FileWriter(file, false));
            int termCount = 0;
            // Copies in 1024-char chunks. While still skipping, each chunk is scanned for '|'
            // terminators; at the last one to skip, the rest of that chunk is written and later
            // chunks are copied whole. A chunk that ends before that terminator is dropped
            // entirely as part of the skipped records.
            while ((charsRead = in.read(buffer)) > 0)
            {
                if (termCount < countToSkip)
                {
                    for (int i = 0; i < charsRead; i++)
                    {
                        if (buffer[i] == '|')
                        {
                            if (++termCount == countToSkip)
                            {
                                out.write(buffer, i + 1, charsRead - i - 1);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    out.write(buffer, 0, charsRead);
                }
            }
            // Keeps the count in step with the file, since termCount equals the number of records
            // actually removed.
            storedRecordCount -= termCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception (%s) discarding old Metrics local entries", e.getMessage());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }

            // The temporary copy is removed even when an exception interrupted the rewrite.
            tempFile.delete();
        }

        // The writer is returned open, positioned after the kept records; writeToFile writes the
        // new record to it and then closes it.
        return out;
    }

    /**
     * Returns the local metrics data file.
     * 
     * @return File
     */
    private static File getDataFile()
    {
        return new File(FileStorage.getFullPath(AppMain.appRepository, "MetricData.dat", StorageLocation.LOCAL));
    }

    private static File getTempFile()
    {
        return new File(FileStorage.getFullPath(AppMain.appRepository, "MetricData.temp", StorageLocation.LOCAL));
    }

    /**
     * @return running
     */
    public static boolean isRunning()
    {
        return running;
    }

    /**
     * Send any data stored in file since the last send to the metrics server.
     */
    private void sendDataToServer()
    {

        Log.d("MetricsLoggerService", "Inside sendDataToServer method: ");

        File file = getDataFile();

        // Shares the lock with writeToFile, so no record can be appended between reading the file
        // and deleting it.
        synchronized (lock)
        {
            if (file.exists() && file.length() > 0)
            {
                Log.d("MetricsLoggerService", "Inside sendDataToServer method: File exists and file length >0 ");

                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                try
                {
                    reader = new BufferedReader(new FileReader(file));
                    String line;
                    // readLine strips line terminators, so the content is joined into one string
                    // without them.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Starts at 200, so the file is also deleted when it has no content.
                int result = 200;
                if (sb.length() > 0)
                {
                    // prepareUpload returns null when no device name is configured; that case sets
                    // result to -1, so the file is kept for a later attempt.
                    String msg = prepareUpload(sb.toString());
                    AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Comm, "Sending Metrics data to server");
                    if (msg != null && msg.length() > 0)
                    {
                        PlatformMetricsReporter reporter = new PlatformMetricsReporter();
                        result = reporter.reportMetrics(msg);
                    }
                    else
                    {
                        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Comm, "Failed to send Metrics data to server. Data is present, but message was null");
                        result = -1;
                    }
                }
                else
                {
                    AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Comm, "Skipping Metrics reporting. No data to report");
                }

                Log.d("MetricsLoggerService", "HTTP Request responseStatus is " + result);

                // Only an exact 200 clears the file and the record count; any other code,
                // including -1, leaves the data in place to be sent on the next run.
                if (result == 200)
                {
                    file.delete();
                    storedRecordCount = 0;
                    AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Comm, "Metrics data reported successfully");
                }
                else
                {
                    AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Metrics data reporting failed. Error code: %d", result);
                }
            }
        }
    }

    /**
     * Start Timer
     */

    private void startMetricsReporting()
    {

        Log.d("MetricsLoggerService", "Inside startMetricsReportingToServer: ");

        // Only the first run is held back to at least 500 ms; the repeat period stays
        // sendFrequency. For 5 minutes, sendFrequency is 300000 ms, so both the delay and the
        // period are 300000.
        int delay = sendFrequency; // To set minimum 0.5 sec delay

        if (delay < 500)
        {
            delay = 500;
        }

        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling stops only later runs; this run still falls through and sends once
                // more.
                if (stopReporting)
                {
                    Log.d("MetricsLoggerService", "stopReporting is true.  So, cancel the timer scheduling.");
                    this.cancel();
                }
                Log.d("MetricsLoggerService", "TimerTask ready to call sendDataToServer ");

                sendDataToServer();
            }
        }, delay, sendFrequency);
    }

    private void stopService()
    {
        // Runs before stopSelf so no further timed uploads are started after the service stops.
        cancelTimer();
        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Stopping sending Metrics logs");
        stopSelf();
        running = false;
    }

    /** Stop Metrics Logging Service */
    public static void stopMetricsLoggerService()
    {
        Log.d("MetricsLoggerService", "Inside stopMetricsLoggerService method: ");

        // Stopping happens only when an instance is held and the reporting loop has started;
        // otherwise the call does nothing.
        if ((instance != null) && running)
        {
            instance.stopService();
            instance = null;
        }
    }

    /**
     * Cancel the timer which is basically the polling of some event.
     */
    private static void cancelTimer()
    {
        // Timer.cancel discards every scheduled task; the field is then set to null so the next
        // constructor builds a fresh Timer.
        timer.cancel();
        stopReporting = true;
        timer = null;
    }

    /**
     * Uploads the buffered metrics data to the server.
     */
    public void sendNow()
    {
        // Runs the upload on the caller's thread, outside the timer schedule, taking the same lock
        // as the timer task.
        sendDataToServer();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("MetricsLoggerService", "Inside onHandleIntent: sendFrequency is:  " + sendFrequency);
        // The extra is in minutes and defaults to 0 when absent; for example, 15 becomes 15 * 60 *
        // 1000 = 900000 ms.
        sendFrequency = intent.getIntExtra("SendFrequency", 0);
        sendFrequency = sendFrequency * 60 * 1000; // converting minutes into millisecond

        AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Starting Metrics Logger service with send interval %d ms", sendFrequency);
        // Cleared before scheduling so the first timer run does not cancel itself.
        stopReporting = false;
        startMetricsReporting();
        running = true;
    }

    /**
     * Start the service if not running and has a frequency
     */

    public static void initService(int frequencyInMinutes)
    {
        Log.d("MetricsLoggerService", "Inside initMetricsLoggerService method: ");

        ClientSession session = AppMain.appRepository;

        // The service starts only with a non-zero send frequency.
        if (frequencyInMinutes != 0)
        {
            if (!isRunning())
            {
                // This object is kept in instance, while startService lets Android create its own
                // service instance to receive the intent; both share the static state.
                instance = new MetricsLoggerService();
                Intent intent = new Intent(AppMain.context, instance.getClass());
                intent.putExtra("SendFrequency", frequencyInMinutes);
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Starting Metrics Logger initialization");
                AppMain.context.startService(intent);
            }
            else
            {
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Skipping MetricsLogger Service initialization. The service is already running");
            }
        }
        else
        {
            session.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Skipping Metrics Logger service initialization. Send frequency = 0");

        }
    }

    /**
     * Return the number of records we have buffered
     */
    private static int countRecords(File file)
    {
        // Counts every '|' character as one record terminator, reading in 1024-char chunks; a
        // missing file gives 0, and a read error returns the count reached so far.
        int num = 0;

        if (file.exists())
        {
            char[] buffer = new char[1024];
            BufferedReader in = null;
            try
            {
                int charsRead;
                in = new BufferedReader(new FileReader(file));
                while ((charsRead = in.read(buffer)) > 0)
                {
                    for (int i = 0; i < charsRead; i++)
                    {
                        if (buffer[i] == '|')
                        {
                            ++num;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception (%s) reading Metrics local file", e.getMessage());
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        return num;
    }

    /**
     * Write data to file so it can be sent to the server at next sendData
     */
    static void writeToFile(String record)
    {
        Log.d("MetricsLoggerService", "Inside writeToFile method: ");

        File file = getDataFile();
        synchronized (lock)
        {
            if (!file.exists())
            {
                // Missing parent directories are created first, because FileWriter cannot open a
                // file in a directory that does not exist.
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists())
                {
                    parentFile.mkdirs();
                }
            }

            if (storedRecordCount < 0)
                storedRecordCount = countRecords(file);

            BufferedWriter out = null;
            try
            {
                // At 4000 or more records the oldest are trimmed first; the returned writer
                // already holds the kept records, so the new record follows them.
                if (storedRecordCount >= 4000)
                {
                    out = discardOldEntries(file);
                }
                else
                {
                    // Append mode adds the record directly after the existing content; no
                    // separator is added here.
                    out = new BufferedWriter(new FileWriter(file, true));
                }
                out.write(record);

                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Wrote Metrics record: %s", record);
                Log.d("MetricsLoggerService", "Wrote Metrics record: ");

                // Counted only after the write returns; an exception skips the increment.
                ++storedRecordCount;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception (%s) writing Metrics record (%s) to local file", e.getMessage(), record);
                Log.d("MetricsLoggerService", "Exception (%s) writing Metrics record  to local file " + e.getMessage());

            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        // Flushing and closing in finally pushes the record to disk and releases
                        // the writer even after a write error.
                        out.flush();
                        out.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private String prepareUpload(String data)
    {
        // don't bother uploading if we don't have a device name
        if (StringUtils.isEmpty(AppMain.appRepository.configStore.getDeviceName()))
        {
            return null;
        }

        // The service itself is passed as the RequestContext, so the request receives the empty
        // values returned by the methods below.
        MessageRequest request = new PlatformMetricsRequest(this, data);
        if (StringUtils.isEmpty(request.getDevice()))
        {
            request.setDevice(AppMain.appRepository.configStore.getDeviceName());
        }
        String message = request.buildMessage();
        // A single trailing '|' is removed, so "a|b|" becomes "a|b"; the pos > 0 check leaves a
        // message that is only "|" unchanged.
        int pos = message.lastIndexOf("|");
        if (pos > 0 && pos == message.length() - 1)
            message = message.substring(0, pos);
        // The framed string is what sendDataToServer hands to PlatformMetricsReporter.
        return CommClient.frameMessage(message, null);
    }

    /**
     * The service gives requests no credentials or identifiers. Every field except the language code
     * is empty.
     */
    @Override
    public String getUserName()
    {

        return "";
    }

    @Override
    public String getSessionKey()
    {

        return "";
    }

    @Override
    public String getOrgId()
    {

        return "";
    }

    @Override
    public String getLogOnName()
    {

        return "";
    }

    @Override
    public String getPlatformId()
    {

        return "";
    }

    @Override
    public String getClientVersion()
    {

        return "";
    }

    @Override
    public String getAuthToken()
    {

        return "";
    }

    @Override
    public String getLanguageCode()
    {

        return "Android";
    }
}
