/*
 * Builds a tab host in code and creates one TabPresenter per child tab, acting as the listener for
 * their visibility changes. Visibility changes hide or show the matching indicator and move the
 * selection off a tab that becomes hidden. Selection is read and set through ActiveTabIndex and
 * ActiveTabName, and the tab count is read through TabCount. A "TabChanged" event is queued when
 * the model resolves one. refreshControl refreshes the container and then each tab in order.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import app.form.controls.FormTab;
import app.form.controls.FormTabContainer;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.component.ChartComponent;
import com.brinetia.mobileclient.ui.component.IndexComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.TabHostView;

import java.util.Stack;

public class TabsPresenter
   extends ViewGroupPresenter
   implements TabVisibilityListener
{
   private FormTabContainer model = null;
   private TabHostView view = null;
   private IndexComponent data = null;
   /**
    * One presenter per tab, sized from data.getIndex(); positions match the tab host's tab
    * indices.
    */
   private TabPresenter[] tabs = null;

   public TabsPresenter(FormTabContainer model, ControlContext host, int formIndex, Stack<NamedSelector> steps)
   {
      super(host, new TabHostView(AppMain.context));
      this.model = model;

      // tabs
      view = (TabHostView)getView();
      // TabHost.setup looks for children with the tabs and tabcontent ids, so these ids must be
      // set before setup is called.
      view.setId(android.R.id.tabhost);

      LinearLayout layout = new LinearLayout(AppMain.context);
      layout.setOrientation(LinearLayout.VERTICAL);
      view.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

      TabWidget childTabWidget = new TabWidget(AppMain.context); // instead of TabWidget defined in @+android:id/tabs
      childTabWidget.setId(android.R.id.tabs);
      layout.addView(childTabWidget);

      FrameLayout frameLayout = new FrameLayout(AppMain.context); // instead of FrameLayout defined in @+android:id/tabcontent
      frameLayout.setId(android.R.id.tabcontent);
      layout.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

      // Must run after the TabWidget and FrameLayout are added with their ids, or the tab host
      // cannot find them.
      view.setup();

      // The child count is given to the component; its getIndex() later sizes the tab array and
      // answers TabCount.
      data = new IndexComponent(model, formIndex, model.getChildren().size());
      view.setTag(data);

      applyEnabled(data.isEnabledFor(host.getControlRegistry().usesBaseDimensions()));

      Drawable drawable = AppMain.context.getResources().getDrawable(R.drawable.tabhostborder);
      view.setBackgroundDrawable(drawable);

		/* Create tabs for the count child and add all controls to the respective tabs */
      steps.push(model);

      tabs = new TabPresenter[data.getIndex()];
      for(int i = 0; i < tabs.length; i++)
      {
         // Each child in the first getIndex() positions is cast to FormTab; a different type would
         // throw here.
         FormTab tab = (FormTab)model.getChildren().get(i);
         tabs[i] = new TabPresenter(tab, host, formIndex, steps, this, view, i);
      }

      view.setCurrentTab(model.getActiveTabIndex());
      // Only after this flag is set does onTabVisibilityChanged move the selection, so visibility
      // reports made while the tabs are built do not change the active tab.
      view.notifyOnChange = true;

      steps.pop();

      // A change listener is attached only when the model resolves "TabChanged".
      if(data.resolve("TabChanged", model))
         view.setDSIOnTabChangeListener(createTabChangeListener());

      applyNumericFormulasFor("Alpha");
   }

   /**
    * Out-of-range indices return false without a message; a hidden tab logs "TabIndexNotVisible"
    * and returns false. With 3 tabs, index 3 or -1 fails silently.
    */
   private boolean selectTab(int index) {
      if(index < 0 || index >= data.getIndex())
         return false;
      else {
         if(view.getTabWidget().getChildTabViewAt(index).getVisibility() == View.VISIBLE) {
            view.setCurrentTab(index);
            return true;
         } else {
            AppMain.appRepository.addErrorLine(String.format(Messages.getString("TabIndexNotVisible"), index));
            return false;
         }
      }
   }

   private TabHostView.TabChangeListener createTabChangeListener() {
      return new TabHostView.TabChangeListener() {
         @Override public void onTabChanged(Object aview, String xid) {
            ClientSession session = AppMain.appRepository;
            try {
               // The object passed in is cast to ChartComponent to read its key; a failed cast or
               // any other exception is logged and sets hasErrors.
               ChartComponent properties = (ChartComponent) aview;
               host.attachListener(new ProfileItem(properties.key, "TabChanged"));
            } catch(Exception xex) {
               session.addErrorLine(xex.toString());
               session.addErrorLine("Problem processing FormControl_Changed event.");
               session.hasErrors = true;
            }
         }
      };
   }

   // if the active tab is made not visible, the nearest visible tab becomes the active one
   @Override public void onTabVisibilityChanged(int index, boolean value) {
      TabHostView tv = view;
      if(tv.notifyOnChange && value == false && index == tv.getCurrentTab()) {
         int new_index = -1;
         for(int i = index + 1; new_index < 0 && i < tabs.length; i++) {
            if(tabs[i].isVisible())
               new_index = i;
         }
         for(int i = index - 1; new_index < 0 && i >= 0; i--) {
            if(tabs[i].isVisible())
               new_index = i;
         }
         if(new_index >= 0)
            view.setCurrentTab(new_index);
      }
      // The indicator for this index is shown or removed in every case, whether or not the
      // selection moved.
      view.getTabWidget().getChildTabViewAt(index).setVisibility(value ? View.VISIBLE : View.GONE);
   }

   @Override protected ItemBase getControlModel() {
      return model;
   }

   @Override public Double getPropertyAsNumber(String propertyName) {
      if(propertyName.equals("TabCount"))
         return new Double(data.getIndex());
      if(propertyName.equals("ActiveTabIndex"))
         return new Double(view.getCurrentTab());
      return super.getPropertyAsNumber(propertyName);
   }

   @Override public String getPropertyAsString(String propertyName) {
      if(propertyName.equals("ActiveTabName")) {
         int index = view.getCurrentTab();
         // Returns the active tab's label, or "" when the current index is outside the tab array.
         return (index >= 0 && index < tabs.length) ? tabs[index].getControlModel().getLabel() : "";
      }

      return super.getPropertyAsString(propertyName);
   }

   /**
    * Tabs are refreshed in order. Once one returns false, the && skips refreshControl on the rest,
    * and the method returns false.
    */
   @Override public boolean refreshControl(boolean aview) {
      boolean base_result = super.refreshControl(aview);
      if(base_result) {
         boolean result = true;
         for(int ix = 0; ix < tabs.length; ix++) {
            if(result && tabs[ix].refreshControl(aview)) {
               result = true;
            } else {
               result = false;
            }
         }
         return (base_result && result);
      } else {
         return base_result;
      }
   }

   @Override public boolean setPropertyAsNumber(String propertyName, Double number) {
      // The number is truncated, so 1.9 selects tab 1.
      if(propertyName.equals("ActiveTabIndex"))
         return selectTab(number.intValue());
      return super.setPropertyAsNumber(propertyName, number);
   }

   @Override public boolean setPropertyAsString(String propertyName, String value) {
      // The first tab whose label equals the value is chosen. With no match, index stays -1 and
      // selectTab returns false without logging.
      if(propertyName.equals("ActiveTabName")) {
         int index = -1;
         for(int i = 0; i < tabs.length; i++) {
            if(tabs[i].getControlModel().getLabel().equals(value)) {
               index = i;
               break;
            }
         }
         return selectTab(index);
      }
      return super.setPropertyAsString(propertyName, value);
   }

   /**
    * No range check; an index outside the tab array throws.
    */
   public TabPresenter getTab(int index) {
      return tabs[index];
   }
}
