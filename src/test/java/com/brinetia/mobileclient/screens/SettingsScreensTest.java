/*
 * Checks that the screen and trace preference screens pass their changes into the session's
 * ConfigStore and SessionTracer. Each test first runs ScreensTestSupport.start, which drives
 * SplashScreen and leaves AppMain.appRepository set for the assertions to read. It then builds a
 * preference activity, changes a value through SharedPreferences or a Preference object, and reads
 * the session object straight back. No looper is idled between the change and the assertion, so
 * the session must be updated while the change itself is being made.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.applist.AppListMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cache.list.SessionTracer;

/** Job 6: what the screen settings change lands in the session's stored settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void screenSettingsChangeTheStoredRowsAndAppMenuStyle() {
        // start() must come first, because the assertions below read AppMain.appRepository, which
        // the splash run sets up.
        ScreensTestSupport.start();
        ScreenPreferences screen = Robolectric.buildActivity(ScreenPreferences.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

        // commit rather than apply writes each value before the next line runs, so the screen's
        // change listener sees 20 rows before the app menu style changes.
        prefs.edit().putInt("screen_rows_preference", 20).commit();
        prefs.edit().putString("app_menu_view_preference", AppListMode.SmallIcons.toString()).commit();

        assertEquals(20, AppMain.appRepository.configStore.getScreenRows());
        assertEquals(AppListMode.SmallIcons, AppMain.appRepository.configStore.getValue());
    }

    @Test
    public void traceSettingsConfigureTheSessionTracer() {
        ScreensTestSupport.start();
        TracePreferences screen = Robolectric.buildActivity(TracePreferences.class).setup().get();
        ((CheckBoxPreference) screen.findPreference("suspend_tracing_key")).setChecked(false);
        ((CheckBoxPreference) screen.findPreference("trace_comm_oper_key")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("trace_sql_oper_key")).setChecked(false);

        // Tracing was unsuspended first, so these checks test the individual category flags rather
        // than a global stop: Comm was checked and SQL was unchecked.
        assertTrue(AppMain.appRepository.tracer.isTypeEnabled(SessionTracer.TraceCategory.Comm));
        assertFalse(AppMain.appRepository.tracer.isTypeEnabled(SessionTracer.TraceCategory.SQL));

        ((CheckBoxPreference) screen.findPreference("suspend_tracing_key")).setChecked(true);
        // Suspending switches tracing off as a whole, even though the Comm category is still
        // checked.
        assertFalse(AppMain.appRepository.tracer.isEnabled());
    }

    @Test
    public void clearingTheTraceCountKeepsOnlyFinalEventsWithoutACount() {
        ScreensTestSupport.start();
        TracePreferences screen = Robolectric.buildActivity(TracePreferences.class).setup().get();
        ((ListPreference) screen.findPreference("trace_options_key")).setValue("FINAL");
        ((EditTextPreference) screen.findPreference("trace_how_many_key")).setText("");

        // With FINAL selected and the count field blank, the empty text must become a line count
        // of 0 rather than fail to parse.
        assertEquals(0, AppMain.appRepository.tracer.getLines());
    }
}
