package com.brinetia.mobileclient.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.action.ActionType;
import app.cache.list.StorageLocation;
import app.comm.status.ServerStatus;
import app.device.LocationFinder;
import app.engine.AppDefinition;
import app.engine.AppInfoWrapper;
import app.engine.CommandThread;
import app.flow.step.CaptureImageItem;
import app.flow.step.FormItem;
import app.flow.step.GpsAccuracy;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.SingleAssignment;
import app.flow.step.ViewSettings;
import app.flow.step.WireHandle;
import app.form.controls.AnalyticsView;
import app.form.controls.ButtonView;
import app.form.controls.ChartDefinition;
import app.form.controls.CheckBoxControl;
import app.form.controls.CompositeControl;
import app.form.controls.DatePickerControl;
import app.form.controls.DropDownList;
import app.form.controls.FormComponent;
import app.form.controls.FormTabContainer;
import app.form.controls.FormTextBox;
import app.form.controls.FormWebView;
import app.form.controls.FormulaLabel;
import app.form.controls.FormulaPanel;
import app.form.controls.ImageControl;
import app.form.controls.ListBoxControl;
import app.form.controls.ListViewControl;
import app.form.controls.RadioButtonControl;
import app.form.controls.ScrollViewControl;
import app.form.controls.SignatureEntry;
import app.formula.Value;
import app.image.source.BitmapResolver;
import app.image.source.DirectoryBitmapSource;
import app.image.source.FontSource;
import app.image.source.ImageResolver;
import app.image.source.WeakImageCache;
import app.net.paths.PathProvider;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.scanner.ScannerSelector;
import app.scanner.controls.ControlRegistry;
import app.session.AppController;
import app.util.IntHolder;
import app.util.Services;
import app.util.StringHolder;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.BorderedSpinner;
import com.brinetia.mobileclient.ui.CustomDatePickerDialog;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;
import com.brinetia.mobileclient.ui.component.BitmapComponent;
import com.brinetia.mobileclient.ui.component.ChartComponent;
import com.brinetia.mobileclient.ui.component.DateAxis;
import com.brinetia.mobileclient.ui.component.IndexedComponent;
import com.brinetia.mobileclient.ui.presenter.BorderedTitlePresenter;
import com.brinetia.mobileclient.ui.presenter.ChartPresenter;
import com.brinetia.mobileclient.ui.presenter.CheckBoxPresenter;
import com.brinetia.mobileclient.ui.presenter.DashboardPresenter;
import com.brinetia.mobileclient.ui.presenter.DatePickerPresenter;
import com.brinetia.mobileclient.ui.presenter.DropDownListPresenter;
import com.brinetia.mobileclient.ui.presenter.EditTextPresenter;
import com.brinetia.mobileclient.ui.presenter.GroupPresenter;
import com.brinetia.mobileclient.ui.presenter.ImagePresenter;
import com.brinetia.mobileclient.ui.presenter.ImageControlPresenter;
import com.brinetia.mobileclient.ui.presenter.LabelPresenter;
import com.brinetia.mobileclient.ui.presenter.ListViewPresenter;
import com.brinetia.mobileclient.ui.presenter.ListboxPresenter;
import com.brinetia.mobileclient.ui.presenter.PanelPresenter;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.presenter.RadioButtonPresenter;
import com.brinetia.mobileclient.ui.presenter.SignaturePresenter;
import com.brinetia.mobileclient.ui.presenter.TabsPresenter;
import com.brinetia.mobileclient.ui.presenter.WebPresenter;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ChartView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIDatePicker;
import com.brinetia.mobileclient.ui.view.DSICheckBox;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.DSIEditText_TextInput;
import com.brinetia.mobileclient.ui.view.DSIImage;
import com.brinetia.mobileclient.ui.view.DSIImageButton;
import com.brinetia.mobileclient.ui.view.FormItemClickListener;
import com.brinetia.mobileclient.ui.view.LockableWebView;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.PullDownListener;
import com.brinetia.mobileclient.ui.view.RadioButtonGroup;
import com.brinetia.mobileclient.ui.view.ResultGridView;
import com.brinetia.mobileclient.ui.view.ScrollPanelLayout;
import com.obsavio.android.WireFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the current client app: the app runs on a CommandThread whose target is this screen; its
 * forms are shown here, each control through its presenter, and the controls' events go back to
 * the engine's event queue. Dialogs and screens that the app opens hand their result back to the
 * waiting engine thread through postResult.
 */
public class ClientAppScreenImpl extends MCActivity implements AppController, ControlContext {

	/** Results of the modal dialogs and screens, taken by the engine thread that waits for them. */
	private static final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	private ClientSession session;
	private CommandThread worker;
	private FrameLayout content;
	private TextView titleText;
	private FormScreen currentScreen;
	private final Stack<FormScreen> formStack = new Stack<FormScreen>();
	private boolean formStackLocked = false;
	private int formCount = 0;
	private WireHandle currentWire;
	private WireFragment wireFragment;
	private DSIEditText activeTextField;
	private String pendingSignature;
	private boolean finishing = false;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final ImageResolver<Typeface> typefaces = new ImageResolver<Typeface>(new WeakImageCache<Typeface>(), new FontSource());
	private BitmapResolver images;
	private ScannerSelector scanner;
	/** DataWedge hands each scan to this receiver; the scanner reads the barcode out of it. */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			takeScan(scanner.getScannedBarcode(intent));
		}
	};

	/**
	 * Hands a dialog's or screen's result (Boolean, Integer, String...) to the engine thread that
	 * waits for it.
	 */
	public static void postResult(Object result) {
		results.offer(result == null ? Boolean.FALSE : result);
	}

	/** Starts the UI action and blocks the (engine) thread until its result is posted. */
	private Object awaitResult(Runnable onUi) {
		results.clear();
		uiHandler.post(onUi);
		try {
			return results.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Runs the call on the UI thread and waits for its value. */
	private <T> T onUi(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			uiHandler.post(task);
		}
		try {
			return task.get();
		} catch (Exception e) {
			Services.fileOptions.logError(1, "ClientAppScreen", e);
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = AppMain.appRepository;
		if (session == null || isFinishing()) {
			finish();
			return;
		}
		setContentView(R.layout.client_app_screen);
		content = findViewById(R.id.client_app_content);
		titleText = findViewById(R.id.client_app_title);
		scanner = new ScannerSelector(this, scanReceiver);
		images = new BitmapResolver(new WeakImageCache<Bitmap>());
		images.addSource(new DirectoryBitmapSource(new PathProvider().buildBasePath(StorageLocation.REPOSITORY)));

		final AppInfoWrapper app = session.currentApp;
		if (app == null) {
			finishApp(RESULT_CANCELED);
			return;
		}
		setTitleBarText(app.getDisplayName());
		worker = new CommandThread(new Runnable() {
			public void run() {
				// The app's definition file, from the device or the host; the engine runs the app it names.
				if (Services.logger.obtainApplicationFile(session, app.getPackage(), app.list, true, new StringBuffer()) == ServerStatus.OK)
					session.appRef = app.getKey();
				boolean ok = AppDefinition.runApplication(session, app);
				app.loaded = ok;
				uiHandler.post(new Runnable() {
					public void run() {
						// An exit item that asked for log-off leaves with the Logoff result.
						finishApp(session.logoffPending ? ActionType.Logoff.getCode() : RESULT_OK);
					}
				});
			}
		});
		worker.setTarget(this);
		worker.setForm(session);
		session.setCommandThread(worker);
		worker.start();
	}

	/**
	 * Leaves the app: the result goes back to AppMainScreen (LogOffApplication asks it to log off
	 * too).
	 */
	private void finishApp(int resultCode) {
		if (finishing) return;
		finishing = true;
		Intent data = new Intent();
		if (getIntent().getBooleanExtra("LogOffApplication", false)) {
			data.putExtra("FINISH_APPLICATION", true);
		}
		setResult(resultCode, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks the engine to stop; the app ends and the screen closes when it has.
			AppDefinition.signalStop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scanner != null) scanner.resumeScanner(true);
	}

	@Override
	public void onPause() {
		if (scanner != null) scanner.pauseScanner();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (scanner != null) scanner.stopScanner();
		if (worker != null && worker.isAlive() && !finishing) {
			AppDefinition.signalStop();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActionType.RunCaptureImage.getCode()) {
			// The capture screen answers 1 saved, 2 cancelled, anything else failed.
			postResult(Integer.valueOf(resultCode == 1 ? 0 : resultCode == 2 ? 1 : 2));
		} else if (requestCode == ActionType.BrowseFile.getCode()) {
			postResult(resultCode == ActionType.BrowseFile.getCode() && data != null ? data.getStringExtra("path") : "");
		} else if (requestCode == ActionType.SignatureCapture.getCode()) {
			// The signature control's strokes were kept by the signature screen: show them.
			Presenter p = findPresenter(pendingSignature);
			if (resultCode == RESULT_OK && p instanceof SignaturePresenter) {
				((SignaturePresenter) p).renderSignature();
				BitmapComponent c = (BitmapComponent) p.getView().getTag();
				if (c.hasChangedHandler) attachListener(new ProfileItem(c.key, "Changed"));
			}
		} else if (requestCode == ActionType.ElectronicSignature.getCode()
				|| requestCode == ActionType.SignatureCaptureFromApplication.getCode()) {
			postResult(Boolean.valueOf(resultCode == RESULT_OK));
		} else if (requestCode == ActionType.ShowHelpURL.getCode()
				|| requestCode == ActionType.ChatBot.getCode()) {
			postResult(Integer.valueOf(resultCode));
		} else if (requestCode == ActionType.BarCodeCameraScanner.getCode()) {
			if (resultCode == RESULT_OK && data != null) takeScan(data.getStringExtra("SCAN_RESULT"));
		}
		// 9999: the screen lost the session; the app screen closes with it and the list screen too.
		if (resultCode == 9999) {
			finishApp(9999);
		}
	}

	// ---- forms -------------------------------------------------------------------------------

	/** Shows the form on the UI thread: builds its screen, its controls and scales them. */
	private void showForm(final FormItem form) {
		onUi(new Callable<Boolean>() {
			public Boolean call() {
				View formView = LayoutInflater.from(ClientAppScreenImpl.this).inflate(R.layout.client_app_form, content, false);
				View titleBar = formView.findViewById(R.id.form_title_bar);
				FormScreen screen = new FormScreen(formView, titleBar, form, new IndexedComponent(form.getLabel(), formCount), formStack.size());
				FormScreen previous = currentScreen;
				currentScreen = screen;
				// The form shown again replaces its old screen; another form replaces the current one
				// unless the stack is locked, which keeps the current one under it.
				if (previous != null && (!formStackLocked || previous.getModel() == form)) {
					previous.detachFrom(content);
					formStack.remove(previous);
				}
				formStack.push(screen);
				screen.setBackgroundColor(form.getBackgroundColor());
				populate(screen.getPanel(), form.getControls(), new Stack<NamedSelector>());
				screen.attachTo(content);
				screen.scaleForm(getControlRegistry());
				formCount++;
				return Boolean.TRUE;
			}
		});
	}

	@Override
	public boolean populate(DSIRelativeLayout layout, List<ItemBase> items, Stack<NamedSelector> stack) {
		boolean ok = true;
		RadioButtonGroup radioGroup = new RadioButtonGroup();
		int index = formCount;
		for (ItemBase item : items) {
			try {
				Presenter p = createPresenter(item, stack, index);
				if (p == null) {
					logMessage("No presenter for control " + item.getLabel() + " (" + item.getKind() + ")");
					continue;
				}
				View v = p.getView();
				if (v.getParent() == null) {
					layout.addView(v, layoutParamsFor(item));
				}
				if (p instanceof RadioButtonPresenter) {
					radioGroup.attachButton(v);
				}
				currentScreen.addControl(item.getLabel(), p);
			} catch (Exception e) {
				ok = false;
				logMessage("Control " + item.getLabel() + ": " + e);
			}
		}
		return ok;
	}

	private RelativeLayout.LayoutParams layoutParamsFor(ItemBase item) {
		ViewSettings d = item.getDimensions(getControlRegistry().usesBaseDimensions());
		if (d == null) d = item.getDimensions(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				d != null && d.width > 0 ? d.width : ViewGroup.LayoutParams.WRAP_CONTENT,
				d != null && d.height > 0 ? d.height : ViewGroup.LayoutParams.WRAP_CONTENT);
		if (d != null) {
			lp.leftMargin = d.left;
			lp.topMargin = d.top;
		}
		return lp;
	}

	/** A view that the presenter is given, laid out like its control before the presenter styles it. */
	private <V extends View> V place(V view, ItemBase item) {
		view.setLayoutParams(layoutParamsFor(item));
		return view;
	}

	private Presenter createPresenter(ItemBase item, Stack<NamedSelector> stack, int index) {
		Context c = this;
		if (item instanceof FormulaLabel) {
			return new LabelPresenter((FormulaLabel) item, place(new BorderedTextView(c), item), this, stack, index);
		} else if (item instanceof FormTextBox) {
			return new EditTextPresenter((FormTextBox) item, place(new DSIEditText(c), item), this, stack, index);
		} else if (item instanceof ButtonView) {
			return new ImagePresenter((ButtonView) item, place(new DSIImageButton(c, item.isBordered()), item), this, stack, index);
		} else if (item instanceof ImageControl) {
			return new ImageControlPresenter((ImageControl) item, place(new DSIImage(c), item), this, stack, index);
		} else if (item instanceof CheckBoxControl) {
			return new CheckBoxPresenter((CheckBoxControl) item, place(new DSICheckBox(c), item), this, index);
		} else if (item instanceof RadioButtonControl) {
			return new RadioButtonPresenter((RadioButtonControl) item, this, index);
		} else if (item instanceof DropDownList) {
			return new DropDownListPresenter((DropDownList) item, place(new BorderedSpinner(c), item), this, stack, index);
		} else if (item instanceof DatePickerControl) {
			return new DatePickerPresenter((DatePickerControl) item, place(new DSIDatePicker(c), item), this, stack, index);
		} else if (item instanceof ListBoxControl) {
			return new ListboxPresenter((ListBoxControl) item, place(new ResultGridView(c), item), this, stack, index);
		} else if (item instanceof ListViewControl) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(c).inflate(R.layout.form_list_view, null);
			return new ListViewPresenter((ListViewControl) item, place(layout, item), this,
					new FormItemClickListener(this), new PullDownListener(this), index);
		} else if (item instanceof ScrollViewControl) {
			return new PanelPresenter((ScrollViewControl) item, place(new ScrollPanelLayout(c), item), this, index, stack);
		} else if (item instanceof FormComponent) {
			return new GroupPresenter((FormComponent) item, this, index, stack);
		} else if (item instanceof FormulaPanel) {
			return new BorderedTitlePresenter((FormulaPanel) item, this, index, stack);
		} else if (item instanceof FormTabContainer) {
			return new TabsPresenter((FormTabContainer) item, this, index, stack);
		} else if (item instanceof SignatureEntry) {
			return new SignaturePresenter((SignatureEntry) item, place(new BorderedImageView(c), item), this, stack, index);
		} else if (item instanceof ChartDefinition) {
			return new ChartPresenter((ChartDefinition) item, place(new ChartView(c), item), this, stack, index);
		} else if (item instanceof FormWebView) {
			return new WebPresenter((FormWebView) item, place(new LockableWebView(c), item), this, stack, index);
		} else if (item instanceof AnalyticsView) {
			return new DashboardPresenter((AnalyticsView) item, place(new LockableWebView(c), item), this, stack, index);
		}
		return null;
	}

	/** Raises the control event of the view's control (its tag) in the engine, if the form handles it. */
	private void raise(View view, String event) {
		if (view == null) return;
		Object tag = view.getTag();
		if (tag instanceof ChartComponent) {
			// The handler the presenter resolved, or (a presenter that checked the control's
			// events itself, as the check box does) the control's own event.
			ProfileItem item = ((ChartComponent) tag).lookup(event);
			attachListener(item != null ? item : new ProfileItem(((ChartComponent) tag).key, event));
		}
	}

	private View.OnClickListener clickRaising(final String event) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				raise(v, event);
			}
		};
	}

	private View.OnFocusChangeListener focusRaising(final boolean gained, final boolean lost) {
		return new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && v instanceof DSIEditText) activeTextField = (DSIEditText) v;
				if (hasFocus && gained) raise(v, "GotFocus");
				if (!hasFocus && lost) raise(v, "LostFocus");
			}
		};
	}

	// ---- ControlContext ------------------------------------------------------------------------

	@Override
	public View.OnFocusChangeListener getPrimaryFocusListener() {
		return focusRaising(false, true);
	}

	@Override
	public View.OnClickListener getClickListener() {
		return clickRaising("Press");
	}

	/** A tap on a signature control opens the signature screen for it. */
	@Override
	public View.OnClickListener getSecondaryClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				pendingSignature = ((ChartComponent) v.getTag()).element.getLabel();
				startActivityForResult(new Intent(ClientAppScreenImpl.this, SignatureCapture.class).putExtra("ID", pendingSignature),
						ActionType.SignatureCapture.getCode());
			}
		};
	}

	@Override
	public View.OnClickListener getDoneClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				View field = (View) v.getParent();
				if (field instanceof DSIEditText) activeTextField = (DSIEditText) field;
				scanner.scan();
			}
		};
	}

	@Override
	public DialogInterface.OnClickListener getDialogClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MessageDialog puts its buttons in the negative, neutral and positive slots in order.
				int index = which == DialogInterface.BUTTON_NEGATIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2;
				postResult(Integer.valueOf(index));
			}
		};
	}

	@Override
	public DialogInterface.OnCancelListener getCancelListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				postResult(Integer.valueOf(-1));
			}
		};
	}

	@Override
	public CompoundButton.OnCheckedChangeListener getCheckChangeListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (button instanceof android.widget.RadioButton && !checked) return;
				raise(button, button instanceof android.widget.RadioButton ? "Selected" : "Changed");
			}
		};
	}

	@Override
	public DSIRelativeLayout getRootLayout() {
		return currentScreen == null ? null : currentScreen.getPanel();
	}

	@Override
	public FormScreen getScreen() {
		return currentScreen;
	}

	@Override
	public ImageResolver<Typeface> getTypefaceProvider() {
		return typefaces;
	}

	@Override
	public View.OnFocusChangeListener getFocusListener() {
		return focusRaising(false, false);
	}

	@Override
	public void attachListener(ProfileItem item) {
		// The engine takes its next event from the newest queue.
		synchronized (session.itemQueues) {
			if (session.itemQueues.size() > 0) {
				session.itemQueues.lastElement().add(item);
			}
			session.itemQueues.notify();
		}
	}

	@Override
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void logMessage(String message) {
		Services.fileOptions.logError(2, message, null);
	}

	/**
	 * A tap on a date picker control opens the date dialog within the control's range; the date
	 * set goes to the control, and its Changed event runs when the form handles it.
	 */
	@Override
	public View.OnClickListener getCustomClickListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				final DateAxis axis = (DateAxis) v.getTag();
				final DatePickerPresenter presenter = (DatePickerPresenter) currentScreen.findControl(axis.element.getLabel());
				Calendar c = axis.selectedDate;
				CustomDatePickerDialog dialog = new CustomDatePickerDialog(ClientAppScreenImpl.this,
						new CustomDatePickerDialog.OnDateSetListener() {
							public void onDateSet(com.brinetia.mobileclient.ui.DatePicker picker, int year, int month, int day) {
								presenter.setDate(year, month, day);
								if (axis.hasChangedHandler) raise(v, "Changed");
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dialog.setDateRange(axis.minDate, axis.maxDate);
				dialog.show();
			}
		};
	}

	@Override
	public ControlRegistry getControlRegistry() {
		int w = content.getWidth() > 0 ? content.getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = content.getHeight() > 0 ? content.getHeight() : getResources().getDisplayMetrics().heightPixels;
		// Base dimensions are the form's design orientation; a form seen the other way uses its view
		// dimensions.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean designLandscape = currentScreen != null && currentScreen.getModel().getSizeGuide() != null
				&& currentScreen.getModel().getSizeGuide().getWidth() > currentScreen.getModel().getSizeGuide().getHeight();
		return new ControlRegistry(w, h, landscape == designLandscape);
	}

	@Override
	public DSIEditText_TextInput.OnTextChangedListener getEditTextWatcher() {
		return new DSIEditText_TextInput.OnTextChangedListener() {
			public void onTextChanged(TextView view) {
				raise(((DSIEditText_TextInput) view).getParentControl(), "Changed");
			}
		};
	}

	@Override
	public DSIEditText_TextInput.OnKeyPressListener getEditTextFocusListener() {
		return new DSIEditText_TextInput.OnKeyPressListener() {
			public void onKeyPress(TextView view, KeyEvent event) {
				raise(((DSIEditText_TextInput) view).getParentControl(), "KeyPress");
			}
		};
	}

	@Override
	public AdapterView.OnItemSelectedListener getItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				raise(parent, "Changed");
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	@Override
	public View.OnClickListener getAltClickListener() {
		return clickRaising("Click");
	}

	@Override
	public View.OnKeyListener getKeyListener() {
		return new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) raise(v, "KeyPress");
				return false;
			}
		};
	}

	@Override
	public Map<String, Value> getValueMap() {
		// The controls' formula results, as each control's applyColors stored them.
		return session.clientState.handlers;
	}

	@Override
	public View.OnFocusChangeListener getInnerFocusListener() {
		return focusRaising(true, false);
	}

	@Override
	public BitmapResolver getResourceProvider() {
		return images;
	}

	@Override
	public View.OnFocusChangeListener getOuterFocusListener() {
		return focusRaising(true, true);
	}

	// ---- host of other parts -------------------------------------------------------------------

	/** A barcode from the camera scanner or DataWedge goes into the field that asked for it. */
	private void takeScan(String barcode) {
		if (barcode != null && activeTextField != null) activeTextField.setText(barcode);
	}

	public DSIEditText getActiveTextField() {
		return activeTextField;
	}

	/** After a scan into the active text field: with proceed, its Changed event runs. */
	public void resetInput(boolean proceed) {
		if (activeTextField != null && proceed) {
			raise(activeTextField, "Changed");
		}
	}

	/**
	 * The e-signature log-on of an Electronic Signature item: the log-on screen checks the user and
	 * sets the session's signatureAccepted and signatureValue; the engine thread waits for it.
	 */
	public void requestSignature() {
		session.signatureAccepted = false;
		awaitResult(new Runnable() {
			public void run() {
				Intent i = new Intent(ClientAppScreenImpl.this, MCLogin.class);
				i.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeElectronicSignature);
				startActivityForResult(i, ActionType.ElectronicSignature.getCode());
			}
		});
	}

	/** A signature item's capture: the signature screen keeps the strokes in the session. */
	public void captureSignature() {
		session.signatureCaptured = false;
		awaitResult(new Runnable() {
			public void run() {
				startActivityForResult(new Intent(ClientAppScreenImpl.this, SignatureCapture.class).putExtra("ID", ""),
						ActionType.SignatureCaptureFromApplication.getCode());
			}
		});
	}

	public void lockFormStack() {
		formStackLocked = true;
	}

	public void unlockFormStack() {
		formStackLocked = false;
	}

	public WireHandle getCurrentWire() {
		return currentWire;
	}

	public void setTitleBarText(String title) {
		if (titleText != null) titleText.setText(title);
	}

	public void hideTitleBar() {
		View bar = findViewById(R.id.client_app_title_bar);
		if (bar != null) bar.setVisibility(View.GONE);
	}

	/** Shows the wire on the screen in place of the form. */
	private void showWire(WireHandle wire) {
		currentWire = wire;
		Bundle args = new Bundle();
		// The wire's functions file and images are repository files of the app; the wire itself lies
		// beside the app's file in the OTHER location, where the app download puts it.
		String dir = app.scanner.FileStorage.getLocationPath(session, app.cache.list.StorageLocation.REPOSITORY);
		args.putString("mcdir", dir);
		args.putString("mcwiredir", app.scanner.FileStorage.getLocationPath(session, app.cache.list.StorageLocation.OTHER));
		args.putString("wirefilename", wire.getQualifiedName());
		wireFragment = new WireFragment();
		wireFragment.setArguments(args);
		if (currentScreen != null) currentScreen.setViewVisible(false);
		getFragmentManager().beginTransaction().replace(R.id.client_app_content, wireFragment).commitAllowingStateLoss();
	}

	/**
	 * Loads the wire of the record on the UI thread; with notify, the wire-render flag is set and
	 * its waiters woken once the wire is shown.
	 */
	public void loadWire(final String recordId, boolean visible, final boolean notify) {
		uiHandler.post(new Runnable() {
			public void run() {
				showWire(new WireHandle(recordId, "", ""));
				if (notify) {
					getFragmentManager().executePendingTransactions();
					synchronized (session.clientState.session) {
						session.clientState.session.enabled = true;
						session.clientState.session.notifyAll();
					}
				}
			}
		});
	}

	/** Leaves the wire and shows the form again with the page's visible and enabled state. */
	public void exitWire(final boolean visible, final boolean enabled) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (wireFragment != null) {
					wireFragment.removeLayoutListener();
					getFragmentManager().beginTransaction().remove(wireFragment).commitAllowingStateLoss();
					wireFragment = null;
				}
				currentWire = null;
				if (currentScreen != null) {
					currentScreen.setViewVisible(visible);
					currentScreen.getPanel().setEnabled(enabled);
				}
			}
		});
	}

	/** Redraws the list views of the current form after a pull-down refresh of the given page. */
	public void refreshListOnUi(String pageType) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (currentScreen != null) currentScreen.getPanel().invalidate();
			}
		});
	}

	// ---- AppController -------------------------------------------------------------------------

	@Override
	public boolean matches(Object item) {
		if (item instanceof FormItem) {
			// The engine thread works out the controls' formulas; their presenters take the results.
			applyColors(((FormItem) item).getControls());
			showForm((FormItem) item);
			return true;
		}
		return false;
	}

	/** Works out the controls' formulas, those of the controls inside containers too. */
	private void applyColors(List<ItemBase> controls) {
		for (ItemBase control : controls) {
			control.applyColors(session);
			if (control instanceof CompositeControl) applyColors(((CompositeControl) control).getChildren());
		}
	}

	@Override
	public FormScreen getCurrentScreen() {
		return currentScreen;
	}

	@Override
	public void showMessageBox(String message) {
		hostShowMessage(message, getTitle().toString());
	}

	/** Refreshes the named control of the current form (a Refresh Control item); save is passed on. */
	@Override
	public boolean confirm(final String control, final boolean save) {
		Boolean r = onUi(new Callable<Boolean>() {
			public Boolean call() {
				Presenter p = findPresenter(control);
				return p != null && p.refreshControl(save);
			}
		});
		return r != null && r;
	}

	@Override
	public void finishApp() {
		uiHandler.post(new Runnable() {
			public void run() {
				finishApp(session.logoffPending ? ActionType.Logoff.getCode() : RESULT_OK);
			}
		});
	}

	@Override
	public int handleDialog(final MessageDialog dialog) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				dialog.show(ClientAppScreenImpl.this);
			}
		});
		return r instanceof Integer ? (Integer) r : -1;
	}

	@Override
	public int handleTurn(final ChatbotTurn turn) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				Intent i = new Intent(ClientAppScreenImpl.this, ChatBotActivity.class);
				i.putExtra("CHAT_BOT_NAME", turn.getPrompt());
				i.putExtra("CHAT_BOT_ALIAS", turn.getReply());
				i.putExtra("CHAT_BOT_CLEAR_CHAT", !turn.isSelected());
				i.putExtra("CHAT_BOT_VALUES_MAP", turn.getAttributes());
				startActivityForResult(i, ActionType.ChatBot.getCode());
			}
		});
		return r instanceof Integer ? (Integer) r : 1;
	}

	@Override
	public int submitRequest(final int timeoutSeconds, final GpsAccuracy accuracy, final boolean allowStale) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				LocationFinder finder = new LocationFinder(timeoutSeconds, accuracy, allowStale, lm);
				LocationCaptureDialog dialog = new LocationCaptureDialog(ClientAppScreenImpl.this);
				boolean off = !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				dialog.setCaptureState(off ? 2 : 1, finder.isAllowStale());
				finder.setDialog(dialog);
				dialog.setCallback(finder);
				dialog.show();
				finder.startUpdates();
			}
		});
		return r instanceof Integer ? (Integer) r : 2;
	}

	@Override
	public int submitTask(final CaptureImageItem.ImageRequest request) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				Intent i = new Intent(ClientAppScreenImpl.this, CaptureImageScreen.class);
				i.putExtra("FileName", request.getFileName());
				i.putExtra("ImageSize", request.getSize().name());
				i.putExtra("ImageSource", request.getSource().name());
				startActivityForResult(i, ActionType.RunCaptureImage.getCode());
			}
		});
		return r instanceof Integer ? (Integer) r : 2;
	}

	@Override
	public boolean canHandle(final WireHandle handle) {
		uiHandler.post(new Runnable() {
			public void run() {
				showWire(handle);
			}
		});
		return true;
	}

	/** Shows the help page of the URL (a Show Help URL item) and waits until it is closed. */
	@Override
	public int lookupId(final String url) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				Intent i = new Intent(ClientAppScreenImpl.this, HelpURLActivity.class);
				i.putExtra(HELP_URL_PARAM_NAME, url);
				i.putExtra(APPLICATION_TITLE, getTitle().toString());
				startActivityForResult(i, ActionType.ShowHelpURL.getCode());
			}
		});
		// The help screen answers 2 when it has no page to show: the item's error path.
		return r instanceof Integer && (Integer) r == 2 ? -1 : 0;
	}

	@Override
	public boolean storeString(final String control, final String property, final String value) {
		Boolean r = onUi(new Callable<Boolean>() {
			public Boolean call() {
				Presenter p = findPresenter(control);
				return p != null && p.setPropertyAsString(property, value);
			}
		});
		return r != null && r;
	}

	@Override
	public boolean storeDouble(final String control, final String property, final double value) {
		Boolean r = onUi(new Callable<Boolean>() {
			public Boolean call() {
				Presenter p = findPresenter(control);
				return p != null && p.setPropertyAsNumber(property, value);
			}
		});
		return r != null && r;
	}

	@Override
	public boolean storeDate(final String control, final String property, final Date value) {
		Boolean r = onUi(new Callable<Boolean>() {
			public Boolean call() {
				Presenter p = findPresenter(control);
				return p != null && p.setPropertyAsDate(property, value);
			}
		});
		return r != null && r;
	}

	@Override
	public String getValue(final String control, final String property) {
		return onUi(new Callable<String>() {
			public String call() {
				Presenter p = findPresenter(control);
				return p == null ? null : p.getPropertyAsString(property);
			}
		});
	}

	@Override
	public double measure(final String control, final String property) {
		Double r = onUi(new Callable<Double>() {
			public Double call() {
				Presenter p = findPresenter(control);
				return p == null ? null : p.getPropertyAsNumber(property);
			}
		});
		return r == null ? 0 : r;
	}

	@Override
	public Date parseDate(final String control, final String property) {
		return onUi(new Callable<Date>() {
			public Date call() {
				Presenter p = findPresenter(control);
				return p == null ? null : p.getPropertyAsDate(property);
			}
		});
	}

	private Presenter findPresenter(String control) {
		return currentScreen == null ? null : currentScreen.findControl(control);
	}

	@Override
	public boolean saveRecords(final ArrayList<SingleAssignment> records, final ClientSession s, final long duration) {
		// The assignments are played as animations of the current form's controls.
		Boolean r = onUi(new Callable<Boolean>() {
			public Boolean call() {
				if (currentScreen == null) return false;
				currentScreen.playAnimations(records, s, duration, null);
				return true;
			}
		});
		return r != null && r;
	}

	@Override
	public void refresh() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (currentScreen != null) currentScreen.refreshTitle();
			}
		});
	}

	// The calls below have no screen work to do here; they answer like ChangePassword does.

	@Override
	public void showScreen(int screenId) {
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void setRange(int min, int max, int value) {
	}

	@Override
	public void writeField(int row, int column, String value, char separator) {
	}

	@Override
	public void setLabel(int id, String label) {
	}

	/**
	 * A wire asks the app to run the subroutine of that name: its event goes to the engine's
	 * queue, carrying the wire page's visible and enabled state for when the subroutine exits.
	 */
	@Override
	public void configure(String subroutine, boolean visible, boolean enabled) {
		ProfileItem item = new ProfileItem("Wire", subroutine);
		item.selected = visible;
		item.enabled = enabled;
		attachListener(item);
	}

	/** Closes the running wire (the wire asks for it, with or without an error). */
	@Override
	public void closeWire(boolean withError) {
		exitWire(true, true);
	}

	@Override
	public boolean checkAccess(String path, StorageLocation location) {
		return false;
	}

	@Override
	public boolean storeMap(String table, Map<String, String> values) {
		return false;
	}

	@Override
	public boolean saveRecordsWithMode(ArrayList<SingleAssignment> records, ClientSession s, AppDefinition app, StringHolder result) {
		return false;
	}

	@Override
	public int queueTransaction(Map<String, String> values, String name, int mode, IntHolder result) {
		return 0;
	}

	/**
	 * A Send File item's prompt for the file: the file manager, in pick mode, lists the files of
	 * the filter's extensions; the path picked goes back to the item, "cancelled" if none was.
	 */
	@Override
	public String formatValue(final String filter, boolean rename) {
		Object r = awaitResult(new Runnable() {
			public void run() {
				Intent i = new Intent(ClientAppScreenImpl.this, FileManager.class);
				i.putExtra("filter", filter);
				i.putExtra("isFromSendFile", true);
				startActivityForResult(i, ActionType.BrowseFile.getCode());
			}
		});
		return r instanceof String && ((String) r).length() > 0 ? (String) r : "cancelled";
	}

	@Override
	public void reset() {
	}

	@Override
	public void selectItem(int index) {
	}

	/** The values of the current form's list (drop-down, list box) of that name. */
	@Override
	public Vector<String> getList(final String key) {
		return onUi(new Callable<Vector<String>>() {
			public Vector<String> call() {
				List<String> values = currentScreen == null ? null : currentScreen.labelsByName.get(key);
				return values == null ? null : new Vector<String>(values);
			}
		});
	}

	@Override
	public void pause() {
	}

	/** Closes the current form when its item ends; the form under it, if kept, shows again. */
	@Override
	public void close() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (currentScreen == null) return;
				currentScreen.detachFrom(content);
				formStack.remove(currentScreen);
				currentScreen = formStack.isEmpty() ? null : formStack.peek();
				if (currentScreen != null) currentScreen.setViewVisible(true);
			}
		});
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public BorderedImageView getScreenView() {
		return null;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isActive() {
		return worker != null && worker.isAlive();
	}

	@Override
	public void load() {
	}

	@Override
	public void save() {
	}
}
