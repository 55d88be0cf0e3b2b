/*
 * Presents an analytics dashboard shown in a LockableWebView. Construction records user activity,
 * attaches a ChartLabel of settings to the view as its tag and applies visibility and enabled
 * state. It then creates an AnalyticsViewHelper for the model's dashboard name and evaluates the
 * DashboardName and Alpha formulas. Setting DashboardName stores it in the ChartLabel and asks the
 * helper to load again. Enabled and Visible also update the web view before the superclass handles
 * them.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.view.View;

import app.comm.AnalyticsViewHelper;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.login.ClientSession;
import app.cache.list.SecurityProfile;
import app.form.controls.AnalyticsView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.component.ChartLabel;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.LockableWebView;

import java.util.Stack;

/**
 * Dashboard control presenter
 */
public class DashboardPresenter extends Presenter {

	private AnalyticsView model = null;
	private LockableWebView view = null;
	private ChartLabel props = null;
	private AnalyticsViewHelper adapter = null;

	
	public DashboardPresenter(AnalyticsView model, LockableWebView view, final ControlContext context, Stack<NamedSelector> selectors, int formIndex) {
		super(context);
		ClientSession user = AppMain.appRepository;
		SecurityProfile secProfile = user.securityProfile;
		String iframeUrl = secProfile.analyticsIframeUrl;
		String baseUrl = secProfile.analyticsBaseUrl;
		String siteName = secProfile.analyticsSiteName;
		String workbook = secProfile.analyticsWorkbook;
		// Opening a dashboard is user activity for the session's inactivity timer.
		if (AppMain.inactivityMonitor != null) AppMain.inactivityMonitor.recordActivity();
		// save model and create properties
		this.model = model;
		this.view = view;

		// create properties
		props = new ChartLabel(model, formIndex);
		view.setTag(props);
		applyVisible(props.isShown(context.getControlRegistry().usesBaseDimensions()));
		applyEnabled(props.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));
		adapter = new AnalyticsViewHelper(view, model.getDashboardName());
		validate(true);
	}

	/**
	 * Both formulas are always evaluated, since &= on booleans does not short-circuit. With
	 * onlyTemplateModified true, the result is true whatever they return.
	 */
	private boolean validate(boolean onlyTemplateModified) {
		boolean changed = true;
		changed &= applyStringFormulasFor("DashboardName");
		changed &= applyNumericFormulasFor("Alpha");
		if (onlyTemplateModified) changed = true;
		return changed;
	}

	@Override
	protected boolean applyEnabled(boolean enabled) {
		// Disabling blocks touches on the web view as well as applying the base enabled state.
		view.touchBlocked = !enabled;
		return super.applyEnabled(enabled);
	}

	@Override
	protected ItemBase getControlModel() {
		return model;
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		// Unknown names read as 0 instead of reaching the superclass.
		if (!isValidPropertyName(propertyName)) return 0d;

		return super.getPropertyAsNumber(propertyName);
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		if (!isValidPropertyName(propertyName)) return null;

		else if (propertyName.equals("DashboardName")) return props.dashboardName;
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		// Enabled and Visible switch on only for exactly 1. Those branches do not return, so the
		// superclass still receives every valid name, and its result is what is returned.
		if (!isValidNumericProperty(propertyName, value)) return false;
		else if (propertyName.equals("Enabled")) applyEnabled(value == 1);
		else if (propertyName.equals("Visible")) view.setVisible(value == 1);
		return super.setPropertyAsNumber(propertyName, value);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		if (!isValidPropertyName(propertyName)) return false;
		else if (propertyName.equals("DashboardName")) {
			// store the name and reload the dashboard
			props.dashboardName = value;
			adapter.load();
			return true;
		}
		return super.setPropertyAsString(propertyName, value);

	}
}
