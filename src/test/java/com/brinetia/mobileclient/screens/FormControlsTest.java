package com.brinetia.mobileclient.screens;

import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.named;
import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.onEngineThread;
import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.form.controls.AnalyticsView;
import app.form.controls.ButtonView;
import app.form.controls.ChartDefinition;
import app.form.controls.CheckBoxControl;
import app.form.controls.ControlEvent;
import app.form.controls.DatePickerControl;
import app.form.controls.DropDownList;
import app.form.controls.FormTextBox;
import app.form.controls.FormWebView;
import app.form.controls.FormulaIndexedLabel;
import app.form.controls.FormulaLabel;
import app.form.controls.ImageControl;
import app.form.controls.ListBoxControl;
import app.form.controls.ListViewControl;
import app.form.controls.RadioButtonControl;
import app.login.ClientSession;
import app.login.HostSession;
import app.login.LogonResult;
import app.login.ProfileItem;
import app.marker.Messages;
import app.scanner.FileStorage;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.DSIImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import stubs.host.HostServer;

/**
 * The form controls as a running form shows them: each shows the data the form gives it, and a
 * tap or an entry puts the control's event on the engine's queue, from which the next item runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormControlsTest {

	private ClientSession session;
	private ClientAppScreenImpl screen;

	@Before
	public void setUp() {
		ScreensTestSupport.start();
		session = AppMain.appRepository;
		screen = open(new Intent()).get();
		session.pushClientState();
	}

	/** A control as the form's file gives it: its own properties, its name, the events handled. */
	private static <C extends ItemBase> C control(C c, String name, String... props) {
		c.loadProperties(new ArrayList<String>(Arrays.asList(props)));
		for (ControlEvent e : c.flags) {
			e.fired = true;
		}
		return named(c, name);
	}

	/** A list item as the form's file writes it: text and value are string formulas, quoted. */
	private static String item(String text, String value) {
		return "t=\"\\\"" + text + "\\\"\"~v=\"\\\"" + value + "\\\"\"";
	}

	/** The form item runs as the engine runs it (its formulas checked as the app's load does). */
	private FormScreen show(ItemBase... controls) throws Exception {
		final FormItem form = new FormItem("Orders", "");
		form.title = "\"Orders\"";
		form.load(session, new ArrayList<String>(Arrays.asList("sg:720x1000", "psg:720x1000", "vsg:720x1000")));
		form.getControls().addAll(Arrays.asList(controls));
		assertEquals("", form.render(session.appDefinition, "", "", 0));
		assertTrue(onEngineThread(() -> form.execute(session, session.appDefinition)));
		return screen.getCurrentScreen();
	}

	private ProfileItem nextEvent() {
		shadowOf(Looper.getMainLooper()).idle();
		return session.itemQueues.lastElement().poll();
	}

	@Test
	public void listBoxAndDropDownShowTheirItemsAndATapReachesTheEngine() throws Exception {
		ListBoxControl list = control(new ListBoxControl(), "Colours", "it:" + item("Red", "R") + ";" + item("Blue", "B"));
		DropDownList drop = control(new DropDownList(), "Size", "it:" + item("Small", "S") + ";" + item("Large", "L"));
		FormScreen shown = show(list, drop);
		// A Refresh Control item loads the list box's rows.
		assertTrue(onEngineThread(() -> screen.confirm("Colours", false)));
		// (the spinner reports its first selection when it is laid out)
		session.itemQueues.lastElement().clear();

		ViewGroup grid = (ViewGroup) shown.findControl("Colours").getView();
		ListView rows = (ListView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
		assertEquals(2, rows.getAdapter().getCount());
		Spinner spinner = (Spinner) shown.findControl("Size").getView();
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Small", ((TextView) spinner.getSelectedView()).getText().toString());

		// A tap on the second row selects it and its SelectionChanged runs.
		rows.getAdapter().getView(1, null, rows).performClick();
		assertEquals("Colours_SelectionChanged", nextEvent().getKey());
		assertEquals("B", onEngineThread(() -> screen.getValue("Colours", "SelectedValue")));

		// Picking another size runs the drop-down's Changed.
		spinner.setSelection(1);
		ProfileItem changed = nextEvent();
		assertEquals("Size_Changed", changed.getKey());
	}

	@Test
	public void checkBoxRadioButtonsAndImageTakeTapsAndTheFormShowsThemAll() throws Exception {
		FormulaLabel caption = control(new FormulaLabel(), "Caption", "txt:\"\\\"Order \\\" + \\\"17\\\"\"");
		FormTextBox qty = control(new FormTextBox(), "Qty");
		CheckBoxControl urgent = control(new CheckBoxControl(), "Urgent");
		RadioButtonControl air = control(new RadioButtonControl(), "Air");
		RadioButtonControl sea = control(new RadioButtonControl(), "Sea");
		ImageControl logo = control(new ImageControl(), "Logo");
		DropDownList size = control(new DropDownList(), "Size", "it:" + item("Small", "S") + ";" + item("Large", "L"));
		ButtonView send = control(new ButtonView(), "Send");
		FormWebView help = control(new FormWebView(), "Help");
		FormScreen shown = show(caption, qty, urgent, air, sea, logo, size, send, help);
		// The label shows its text formula's result.
		assertEquals("Order 17", ((TextView) shown.findControl("Caption").getView()).getText().toString());
		String[][] layout = { { "Qty", "Text", "3" }, { "Urgent", "Text", "Urgent" },
				{ "Air", "Text", "Air freight" }, { "Sea", "Text", "Sea freight" },
				{ "Send", "Text", "Send" } };
		for (String[] p : layout) {
			assertTrue(p[0], onEngineThread(() -> screen.storeString(p[0], p[1], p[2])));
		}
		int top = 20;
		for (String c : new String[] { "Caption", "Qty", "Urgent", "Air", "Sea", "Size", "Logo", "Send", "Help" }) {
			final int y = top;
			onEngineThread(() -> screen.storeDouble(c, "Left", 20));
			onEngineThread(() -> screen.storeDouble(c, "Top", y));
			onEngineThread(() -> screen.storeDouble(c, "Width", 600));
			onEngineThread(() -> screen.storeDouble(c, "Height", c.equals("Logo") ? 120 : 80));
			top += c.equals("Logo") ? 130 : 90;
		}
		session.itemQueues.lastElement().clear();

		// The web view opens the page the engine gives it.
		String page = "file://" + new File(FileStorage.getExternalDir(), "help.html").getAbsolutePath();
		assertTrue(onEngineThread(() -> screen.storeString("Help", "WebURL", page)));
		assertEquals(page, shadowOf((WebView) shown.findControl("Help").getView()).getLastLoadedUrl());

		// A tap on the image runs its Click.
		ImageView image = (ImageView) shown.findControl("Logo").getView();
		image.performClick();
		assertEquals("Logo_Click", nextEvent().getKey());

		// A tap on the check box checks it and runs its Changed.
		shown.findControl("Urgent").getView().performClick();
		assertEquals(Double.valueOf(1), onEngineThread(() -> screen.measure("Urgent", "Checked")));
		assertEquals("Urgent_Changed", nextEvent().getKey());

		// The radio buttons of a form are one group: choosing Sea clears Air.
		shown.findControl("Air").getView().performClick();
		assertEquals("Air_Selected", nextEvent().getKey());
		shown.findControl("Sea").getView().performClick();
		assertEquals(1.0, onEngineThread(() -> screen.measure("Sea", "Selected")), 0);
		assertEquals(0.0, onEngineThread(() -> screen.measure("Air", "Selected")), 0);

		File png = ScreensTestSupport.screenshot(screen, "form");
		assertTrue(png.length() > 0);
		// The image with no source draws the red X.
		Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(drawn));
		int red = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				int c = drawn.getPixel(x, y);
				if (Color.red(c) > 150 && Color.green(c) < 100) red++;
			}
		}
		assertTrue(red > 20);
	}

	@Test
	public void aBackgroundAnimatedToClearEndsClear() throws Exception {
		Presenter caption = show(control(new FormulaLabel(), "Caption", "txt:\"\\\"Order\\\"\"")).findControl("Caption");
		Animator fade = caption.getAnimatorForProperty("BackgroundColor", "#00000000");
		fade.start();
		fade.end();
		assertEquals(Color.TRANSPARENT, ((GradientDrawable) caption.getView().getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void choosingAnotherRadioButtonRunsOnlyItsSelected() throws Exception {
		FormScreen shown = show(control(new RadioButtonControl(), "Air"), control(new RadioButtonControl(), "Sea"));
		session.itemQueues.lastElement().clear();
		shown.findControl("Air").getView().performClick();
		assertEquals("Air_Selected", nextEvent().getKey());
		shown.findControl("Sea").getView().performClick();
		assertEquals("Sea_Selected", nextEvent().getKey());
		assertNull(nextEvent());
	}

	@Test
	public void aDatePickersDialogGivesTheDateBackAndItsChangedRuns() throws Exception {
		FormScreen shown = show(control(new DatePickerControl(), "Due"));
		session.itemQueues.lastElement().clear();
		TextView field = (TextView) shown.findControl("Due").getView();

		// A tap opens the date dialog; the date set there goes to the control and the engine.
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((android.widget.DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2027, Calendar.MARCH, 14);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Due_Changed", nextEvent().getKey());
		Calendar due = Calendar.getInstance();
		due.setTime(onEngineThread(() -> screen.parseDate("Due", "Value")));
		assertEquals(2027, due.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
		assertEquals(14, due.get(Calendar.DAY_OF_MONTH));
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(due.getTime()), field.getText().toString());
	}

	@Test
	public void aChartAndAListViewShowTheAppsTable() throws Exception {
		// The language table a log-on caches; the app's Table item and its Table Add items fill
		// the table the controls read.
		Messages.messageSource.save(new String(Files.readAllBytes(new File("stubs/host-data/profile/LangMain.dat").toPath()), StandardCharsets.UTF_8));
		AppInfoWrapper app = new AppInfoWrapper(new AppInfo("FORMDATA", "R", "P", ""));
		app.list = new ArrayList<String>(Arrays.asList("app,key:FORMDATA,start:S1", "start,:S1,desc:\"Start\",next:e~T1",
				"tab,:T1,fn:FORMDATA,fld:n=NAME~t=s~l=8;n=QTY~t=s~l=1,next:e~A1",
				"tabadd,:A1,ds:T1,st:\"A\",f:\"\\\"Nut\\\"\";\"\\\"3\\\"\",next:e~A2",
				"tabadd,:A2,ds:T1,st:\"A\",f:\"\\\"Bolt\\\"\";\"\\\"5\\\"\",next:e~X1", "exss,:X1"));
		AppDefinition def = AppDefinition.loadApplication(session, app, "FORMDATA", "FORMDATA", new StringBuffer());
		assertEquals("", def.validate(session, ""));
		session.appDefinition = def;
		for (String item : new String[] { "T1", "A1", "A2" }) {
			assertTrue(item, def.items.findByHandle(item).execute(session, def));
		}

		ChartDefinition chart = control(new ChartDefinition(), "Stock", "type:COLUMN", "ds:T1", "srs:\"\\\"Qty\\\"\"",
				"vals:Val(T1.QTY)", "catlbls:T1.NAME", "catseq:T1.NAME", "sf:\"\\\"*\\\"\"");
		ListViewControl list = control(new ListViewControl(), "Parts", "ds:T1", "dv:T1.NAME", "sf:\"\\\"*\\\"\"");
		list.getLabels().add(control(new FormulaIndexedLabel(), "PartName", "txt:T1.NAME", "ln:1", "in:0", "pc:100"));
		FormScreen shown = show(chart, list);
		// Refresh Control items load both.
		assertTrue(onEngineThread(() -> screen.confirm("Stock", false)));
		assertTrue(onEngineThread(() -> screen.confirm("Parts", false)));

		// The chart plots one series, its values in category order (Bolt 5, Nut 3).
		XYPlot plot = null;
		ViewGroup chartView = (ViewGroup) shown.findControl("Stock").getView();
		for (int i = 0; i < chartView.getChildCount(); i++) {
			if (chartView.getChildAt(i) instanceof XYPlot) plot = (XYPlot) chartView.getChildAt(i);
		}
		assertEquals(1, plot.getSeriesSet().size());
		XYSeries series = plot.getSeriesSet().iterator().next();
		assertEquals("Qty", series.getTitle());
		// (a column chart frames its bars with a zero at each end)
		assertEquals(4, series.size());
		assertEquals(5.0, series.getY(1).doubleValue(), 0);
		assertEquals(3.0, series.getY(2).doubleValue(), 0);

		// The list view shows a row per record (under its pull-down header).
		ListView rows = (ListView) shown.findControl("Parts").getView().findViewById(R.id.list);
		assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

		// A tap on the second row selects it and its Selected runs; the engine reads that row.
		session.itemQueues.lastElement().clear();
		int second = rows.getHeaderViewsCount() + 1;
		rows.performItemClick(rows.getAdapter().getView(second, null, rows), second, second);
		assertEquals("Parts_Selected", nextEvent().getKey());
		assertEquals("Bolt", onEngineThread(() -> screen.getValue("Parts", "SelectedValue")).trim());
	}

	@Test
	public void anAnalyticsDashboardOpensTheDashboardItsFormulaNamesWithATokenFromTheHost() throws Exception {
		// The user is logged on; the profile sends dashboards to its analytics site (DOMO tokens).
		HostServer host = ScreensTestSupport.startHost();
		ScreensTestSupport.useHost(host);
		HostSession.cacheSecurityProfile(session, "1,20261201000000", "SecurityMode,STANDARD", "AnalyticsType,DOMO",
				"AnalyticsIFrameUrl,http://127.0.0.1/embed/");
		StringBuilder msg = new StringBuilder();
		assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));
		FormScreen shown = show(control(new AnalyticsView(), "Sales", "avdn:\"\\\"Q1\\\"\""));

		// The web view opens the named dashboard with the one-time token the host gave.
		WebView web = (WebView) shown.findControl("Sales").getView();
		ScreensTestSupport.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1/embed/Q1\\?one_time_token=[0-9a-f-]{36}"));
		// The engine reads the name the formula gave.
		assertEquals("Q1", onEngineThread(() -> screen.getValue("Sales", "DashboardName")));
		host.stop();
	}

	/** Runs the engine's call on its own thread and returns the screen it starts. */
	private Intent started(Runnable engineCall) throws Exception {
		new Thread(engineCall).start();
		Intent started = null;
		for (int i = 0; started == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(screen).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void aSendFilePromptPicksAFileInTheFileManagerAndItsPathGoesBackToTheEngine() throws Exception {
		File dir = FileStorage.getExternalDir();
		File report = new File(dir, "report.txt");
		assertTrue(report.createNewFile());
		assertTrue(new File(dir, "photo.jpg").createNewFile());
		final AtomicReference<String> picked = new AtomicReference<String>();
		Intent started = started(() -> picked.set(screen.formatValue("txt", false)));
		assertEquals(FileManager.class.getName(), started.getComponent().getClassName());

		// The file manager lists the files of the filter's type; a tap on one picks it.
		FileManager manager = Robolectric.buildActivity(FileManager.class, started).setup().get();
		ListView files = (ListView) manager.findViewById(R.id.filemanager_folderlist);
		int at = -1;
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			String name = ((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.textViewFileManagerFileName)).getText().toString();
			assertTrue(name, !name.equals("photo.jpg"));
			if (name.equals("report.txt")) at = i;
		}
		files.performItemClick(null, at, at);
		assertTrue(manager.isFinishing());
		shadowOf(screen).receiveResult(started, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		ScreensTestSupport.idleUntil(() -> picked.get() != null);
		assertEquals(report.getAbsolutePath(), picked.get());

		// Backing out of the file manager is the item's cancel.
		picked.set(null);
		Intent again = started(() -> picked.set(screen.formatValue("txt", false)));
		FileManager second = Robolectric.buildActivity(FileManager.class, again).setup().get();
		second.onBackPressed();
		shadowOf(screen).receiveResult(again, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		ScreensTestSupport.idleUntil(() -> picked.get() != null);
		assertEquals("cancelled", picked.get());
	}

	@Test
	public void anImageButtonsThickBorderShowsAtItsEdges() throws Exception {
		DSIImageButton button = new DSIImageButton(screen, true);
		button.setBorderColor(Color.RED);
		button.setBorderThickness(4);
		button.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		button.layout(0, 0, 200, 100);
		Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(drawn));
		// The border lies at the view's edge, in the padding outside the image's clip.
		assertEquals(Color.RED, drawn.getPixel(1, 50));
	}
}
