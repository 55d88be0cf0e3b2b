/*
 * Builds one page of a TabHostView and reports its visibility changes to a TabVisibilityListener.
 * The constructor inflates a tab indicator, adds a TabSpec whose content is this presenter's
 * DSIRelativeLayout, and fills that content with the tab's child controls through the host. The
 * title can be set through the "Text" property or taken from a pending value in the session's
 * handler map. That pending value is used once, during construction or after a successful refresh.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import app.form.controls.FormTab;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.formula.Value;
import app.login.ClientSession;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.component.ValueComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.TabHostView;

import java.util.Stack;

public class TabPresenter extends ViewGroupPresenter {
	private FormTab model;
	private ValueComponent data;
	private DSIRelativeLayout layout;
	/**
	 * Owner notified from applyVisible; TabsPresenter passes itself here.
	 */
	private TabVisibilityListener listener;
    /**
     * Indicator view inflated from dsicustomtab; setTitle writes into its title TextView.
     */
    private View tabView;



    public TabPresenter(FormTab model, ControlContext host, int formIndex, Stack<NamedSelector> steps, TabVisibilityListener listener, TabHostView tabHost, int index) {
        super(host, new DSIRelativeLayout(AppMain.context));
        Log.d("TabPresenter", "TabPresenter: is Called ");

        this.model = model;
        this.listener = listener;
        // The DSIRelativeLayout handed to the superclass, kept typed for use as the tab content.
        layout = (DSIRelativeLayout) getView();
        data = new ValueComponent(model, formIndex, index);
        layout.setTag(data);

        // Inflated without attaching to the widget, since setIndicator below places it.
        tabView =  LayoutInflater.from(AppMain.context).inflate(R.layout.dsicustomtab,
                tabHost.getTabWidget(), false);

        // Must come after tabView is inflated because setTitle looks up the title inside it.
        applyStoredTitle();

        TabHost.TabSpec tab = tabHost.newTabSpec(model.name);
        tab.setIndicator(tabView);
        // The factory hands back the same layout every time, so the content holds one view per
        // tab.
        tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                  return layout;
            }
        });
        tabHost.addTab(tab);
        // With children, the tab is selected first so the host creates its content view. That view
        // is then looked up at the same index and filled with the child controls.
        if (model.getChildren().size()>0){
            tabHost.setCurrentTab(index);
            DSIRelativeLayout content = (DSIRelativeLayout) tabHost.getTabContentView().getChildAt(index);
            host.populate(content, model.getChildren(), steps);
        } else {
            // Without children, the layout is added at this index directly, unless a view already
            // sits there.
            DSIRelativeLayout existing =(DSIRelativeLayout) tabHost.getTabContentView().getChildAt(index);
            if(existing==null){
                tabHost.getTabContentView().addView(layout,index);
            }
        }

        applyEnabled(data.isEnabledFor(host.getControlRegistry().usesBaseDimensions()));
        applyVisible(data.isShown(host.getControlRegistry().usesBaseDimensions()));
    }

    /**
     * The title is kept in data.title, which getTitle reads back.
     */
    private void setTitle(String text) {
		data.title = text;
		// The text colour is set to white on every title change.
		TextView title = (TextView) tabView.findViewById(R.id.title);
		title.setText(text);
        title.setTextColor(Color.WHITE);
	}

	// takes over a title text stored for this tab under "<label>.<name>.Text"
	private void applyStoredTitle() {
		ClientSession session = AppMain.appRepository;
		// For label "Main" and name "Tab1" the key is "Main.Tab1.Text".
		String key = String.format("%s.%s.%s", model.label, model.name, "Text");
		if(session.clientState.handlers.containsKey(key)) {
			Value value = session.clientState.handlers.get(key);
			// Removing the entry makes a stored title apply once; later refreshes see it again
			// only if it is stored again.
			session.clientState.handlers.remove(key);
			setTitle(value.text);
		}
	}

	@Override protected ItemBase getControlModel() {
		return model;
	}

	@Override public String getPropertyAsString(String propertyName) {
		if(propertyName.equals("Text"))
			return getTitle();
		return super.getPropertyAsString(propertyName);
	}

	protected String getTitle() {
		return data.title;
	}

	/**
	 * The listener is told only when the base class reports success, and it receives
	 * data.getLevel() as the tab index.
	 */
	@Override public boolean applyVisible(boolean visible) {
		boolean result = super.applyVisible(visible);
		if(result && listener != null)
			listener.onTabVisibilityChanged(data.getLevel(), visible);
		return result;
	}

   /**
    * Colours and then any stored title are applied only while each earlier step succeeds; a false
    * result stops the rest.
    */
   @Override public boolean refreshControl(boolean aview) {
      boolean result = super.refreshControl(aview);
      if(result) {
         result = model.applyColors(AppMain.appRepository);
         if(result)
        	  applyStoredTitle();
      }
      return result;
   }
	@Override public boolean setPropertyAsNumber(String propertyName, Double value) {
		return super.setPropertyAsNumber(propertyName, value);
	}

	@Override public boolean setPropertyAsString(String propertyName, String value) {
		// "Text" always succeeds and never reaches the base class.
		if(propertyName.equals("Text")) {
			setTitle(value);
			return true;
		}

		return super.setPropertyAsString(propertyName, value);
	}
}
