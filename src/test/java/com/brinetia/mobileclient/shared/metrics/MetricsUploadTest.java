/*
 * Writes one metrics record with Metrics.writeRecord and sends it to a HostServer with
 * MetricsLoggerService.sendNow; the server's HTTP listener keeps each upload body in host.metrics.
 * The second test stops the host before sending, so that send fails. It then starts a new host on
 * the same saved HTTP port, which must receive exactly one upload with the kept record.
 */
package com.brinetia.mobileclient.shared.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ScreensTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.ActionCategory;
import app.device.ActionType;
import stubs.host.HostServer;

/** Job 8: a metrics record written to the local file and uploaded over HTTP to /HttpTC. */
@RunWith(RobolectricTestRunner.class)
public class MetricsUploadTest {
    private HostServer host;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void writtenRecordIsUploadedToTheHost() {
        ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        // The device name is set after useHost has saved the config; the upload body must contain
        // it along with the value 1200.
        AppMain.appRepository.configStore.setDeviceName("DEV1");
        Metrics.writeRecord(ActionCategory.SYSTEM, ActionType.AppActivityTime, "AppActivityDuration", null, null, "1200");

        new MetricsLoggerService().sendNow();

        assertEquals(1, host.metrics.size());
        String body = host.metrics.get(0);
        assertTrue(body, body.contains("DEV1"));
        assertTrue(body, body.contains("1200"));
    }

    @Test
    public void failedUploadKeepsTheRecordsForTheNextSend() throws Exception {
        ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        AppMain.appRepository.configStore.setDeviceName("DEV1");
        Metrics.writeRecord(ActionCategory.SYSTEM, ActionType.AppActivityTime, "AppActivityDuration", null, null, "1200");
        host.stop();
        new MetricsLoggerService().sendNow();

        // The new server binds the HTTP port already saved in the config, so sendNow reaches it
        // without another useHost call.
        host = new HostServer();
        host.startHttp(AppMain.appRepository.configStore.getHostHttpPort());
        new MetricsLoggerService().sendNow();
        assertEquals(1, host.metrics.size());
    }
}
