/*
 * Drop-down control that wraps an Android Spinner and shows a list of items, each pairing a data
 * value with a display label. applyAttributes registers the color, background and onchange
 * properties and loads items from the wire node's children; loadDataSourceMapping can later
 * replace them with rows from a named data source. applyLayout builds the spinner once, reads the
 * text styling attributes into fields, and attaches an adapter whose views read the shared items
 * list and those fields. Reading or writing "datavalue" gets or sets the selection by data value.
 * applyAttributes must run before applyLayout, because the adapter and the selection code index
 * the items list.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.chart.ListItem;
import com.obsavio.android.action.Action;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.ActionProperty;
import com.obsavio.android.properties.ColorProperty;
import com.obsavio.android.properties.Property;

import app.util.Services;
import app.cache.list.SessionTracer.TraceCategory;

import java.util.ArrayList;
import java.util.Map;

/**
 * Items are held in the outer class, and the inner adapter reads them by position, so item order
 * equals spinner position.
 */
public class DropDown extends Container
{
  /**
   * Text styling read in applyLayout and applied to item views by setTextProperties.
   */
  private int textColor;
  private Drawable background;
  private float textSize;

  /**
   * OR-ed with horizontalGravity into a single gravity value for item text.
   */
  private int verticalGravity;
  private int horizontalGravity;
  private Typeface typeface;

  /**
   * spinner and adapter stay null until applyLayout and items stays null until applyAttributes;
   * code that touches them relies on that order.
   */
  private Spinner spinner = null;
  private ArrayList<DropDownItem> items = null;
  private DropDownAdapter adapter = null;
  /**
   * Data source looked up by name on each load of the data source mapping.
   */
  private DataSource dataSet = null;

  public DropDown(Context context)
  {
    super(context);

    this.textColor = Color.BLACK;
    this.background = null;
    this.textSize = 0;

    this.verticalGravity = Gravity.CENTER_VERTICAL;
    this.horizontalGravity = Gravity.LEFT;
    this.typeface = null;
  }

  /**
   * Builds a fresh list with one item per child node, taking the data value from the child's
   * "datavalue" attribute and the label from its "value" attribute; a node with no children gives
   * an empty list.
   */
  private void loadItemsFromNodes() {
    items = new ArrayList<DropDownItem>();
    for (int i = 0; i < getWireNode().getChildCount(); i++) {
      WireNode currentItem = getWireNode().getChildren()[i];
      DropDownItem newItem =
          new DropDownItem(currentItem.getAttribute("datavalue"), currentItem.getAttribute("value"));
      items.add(newItem);
    }
  }

  private void installChangeListener() {
    // When no onchange action is set, no listener is installed and a selection only updates the
    // spinner.
    final Action onChangeAction = (Action) propertyManager.getObject("onchange");
    if (onChangeAction != null) {
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
          // Failures of the action are logged and traced here and do not propagate out of the
          // spinner callback.
          try {
            getRootView().getActionManager()
                .runAction(onChangeAction, DropDown.this, null,
                    DropDown.this);
          } catch (Exception e) {
            Services.fileOptions.logError(1,
                "Error Running OnChange Action for DropdDown: " + getName(),
                e);
            AppMain.appRepository.tracer.traceFormatted(TraceCategory.Operations,
                "Error Running OnChange Action for DropdDown:%s : %s", new Object[] {
                    getName(), e
                });
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });
    }
  }

  private void loadItemsFromDataSource() {
    dataSet = getRootView().findDataSource(getDataSource());

    // An empty result leaves the items loaded from the child nodes in place.
    if (dataSet.getResultCount() == 0) {
      return;
    }

    WireNode node = getWireNode();

    // In this path the node's "datavalue" and "value" attributes name data source columns rather
    // than holding item values; their order makes value[0] the data value and value[1] the label.
    String[] attributeNames = new String[] {
        node.getAttribute("datavalue"), node.getAttribute("value")
    };

    try {
      ListData data = ListData.createFromWireDataSource(this, dataSet, attributeNames);
      if (data != null) {
        // Only the first group's rows are used, and earlier items are discarded before the refill.
        items.clear();
        for (ListItem item : data.getGroup(0).getItems()) {
          String[] value = item.getValues();
          DropDownItem itemContainer = new DropDownItem(value[0], value[1]);
          items.add(itemContainer);
        }
        // Used to inform the adapter that the data set has been modified, so that it will repaint
        // the dropDown list.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } catch (Exception e) {
      // Any failure is logged, traced and shown as a short toast; since items were cleared before
      // the loop, the list may then hold only the rows added so far.
      Services.fileOptions.logError(1, "Error in UpdateDropDownData", e);
      AppMain.appRepository.tracer.traceFormatted(TraceCategory.Operations,
          "%s: Error in UpdateDropDownData : %s", "DropDown", e);
      Toast.makeText(getContext(), "Error in UpdateDropDownData " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Case-sensitive match; null or any other text gives LEFT, e.g. "right" gives RIGHT and "Right"
   * gives LEFT.
   */
  private int parseHorizontalGravity(String alignment) {
    int result = Gravity.LEFT;
    if ("right".equals(alignment)) {
      result = Gravity.RIGHT;
    }
    if ("center".equals(alignment)) {
      result = Gravity.CENTER_HORIZONTAL;
    }
    return result;
  }

  /**
   * Case-sensitive match; null or any other text keeps vertical centering.
   */
  private int parseVerticalGravity(String valignment) {
    int result = Gravity.CENTER_VERTICAL;
    if ("top".equals(valignment)) {
      result = Gravity.TOP;
    }
    if ("bottom".equals(valignment)) {
      result = Gravity.BOTTOM;
    }
    return result;
  }

  /**
   * Typeface and size are applied only when configured, so a view otherwise keeps its own
   * defaults; a null view is ignored.
   */
  private void setTextProperties(TextView textView) {

    if (textView == null) {
      return;
    }

    textView.setTextColor(textColor);
    textView.setGravity(horizontalGravity | verticalGravity);
    if (typeface != null) {
      textView.setTypeface(typeface);
    }
    if (textSize > 0) {
      textView.setTextSize(textSize);
    }
  }

  /**
   * Requires a built spinner, since the position indexes items directly; with no selected item the
   * data value is null.
   */
  @Override public String getAttributeValue(String name) {
    if ("datavalue".equalsIgnoreCase(name)) {
      int index = spinner.getSelectedItemPosition();
      if (index == AdapterView.INVALID_POSITION) {
        return null;
      }
      return items.get(index).dataValue;
    }
    return super.getAttributeValue(name);
  }

  /**
   * Color writes call setColor, which needs the adapter made in applyLayout.
   */
  @Override public void applyAttributes() {
    super.applyAttributes();

    // Each write repaints the border through setBackgroundColor, where transparent is replaced by
    // the platform light background.
    propertyManager.addProperty(new ColorProperty("background", Property.Access.ReadWrite, Color.TRANSPARENT) {
      @Override public void setValue(Integer color) {
        super.setValue(color);
        setBackgroundColor(color);
      }
    });

    // Each write updates textColor and refreshes item views through the adapter.
    propertyManager.addProperty(new ColorProperty("color", Property.Access.ReadWrite, Color.BLACK) {
      @Override public void setValue(Integer color) {
        super.setValue(color);
        setColor(color);
      }
    });

    propertyManager.addProperty(new ActionProperty("onchange", Property.Access.ReadOnly, this));

    // Items are loaded here so that the adapter created later in applyLayout has a list to read.
    loadItemsFromNodes();

  }

  @Override public void applyLayout() {

    super.applyLayout();

    // Everything below runs only on the first layout pass; later passes only mark the layout
    // built.
    if (spinner == null) {
      // Dialog mode shows the choices in a dialog rather than a dropdown popup.
      spinner = new Spinner(getContext(), Spinner.MODE_DIALOG);

      // A border already built by setBorder is reused; otherwise the default drawable resource is
      // loaded.
      if (background == null) {
        background = getContext().getDrawable(R.drawable.dropdown_background);
      }

      spinner.setBackground(background);

      WireLayout.LayoutParams spinnerParams =
          new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      spinner.setLayoutParams(spinnerParams);
      addView(spinner, spinner.getLayoutParams());

      AttributeManager attrManager = this.getAttributeManager();

      // The color property is read only when the attribute was given.
      if (getAttributeManager().hasAttribute("color")) {
        textColor = propertyManager.getInt("color");
      } else {
        textColor = Color.BLACK;
      }

      // Only an explicit background attribute repaints the border here; otherwise the drawable
      // chosen above stays.
      if (attrManager.hasAttribute("background")) {
        setBackgroundColor(propertyManager.getInt("background"));
      }

      String alignment = attrManager.getString("alignment", this);
      String valignment = attrManager.getString("valignment", this);

      horizontalGravity = parseHorizontalGravity(alignment);
      verticalGravity = parseVerticalGravity(valignment);

      String textSizeStr = attrManager.getString("size", this);

      // A non-numeric size such as "12pt" is logged and leaves textSize at 0, which
      // setTextProperties treats as unset.
      if (textSizeStr != null) {
        try {
          textSize = Float.parseFloat(textSizeStr);
        } catch (Exception e) {
          Services.fileOptions.logError(1,
              "Invalid value for Font size. Only numeric values are supported: Using default",
              e);
        }
      }

      String font = attrManager.getString("font", this);
      // Blank font names are ignored; otherwise the name is passed as a family name with normal
      // style.
      if (font != null && font.trim().length() > 0) {
        typeface = Typeface.create(font, Typeface.NORMAL);
      }

      // Created after the styling fields are set, so the first item views pick them up.
      adapter = new DropDownAdapter(getContext());

      spinner.setAdapter(adapter);

      // Installed after the adapter is attached.
      installChangeListener();
    }

    setLayoutBuilt(true);

  }

  /**
   * Attribute maps passed here are ignored and the inherited handling is not called.
   */
  @Override public void applyAttributes(Map<String, String> attrs) {
  }

  @Override protected void loadDataSourceMapping() {
    super.loadDataSourceMapping();
    // Items are refilled from the data source each time the mapping is loaded.
    loadItemsFromDataSource();
  }

  @Override public void setBackgroundColor(int background) {
    // Transparent is swapped for the platform light background color, so setBorder always receives
    // a non-transparent color from this path.
    int color = background == Color.TRANSPARENT ? getResources().getColor(android.R.color.background_light)
        : background;
    setBorder(color);
  }

  @Override protected void setBorder(int color) {
    // mutate gives this drawable its own state, so the stroke and color changes below do not alter
    // other drawables made from the same resource.
    Drawable border = getContext().getDrawable(R.drawable.dropdown_background).mutate();
    // The casts require the resource to be a DrawableContainer whose first two children are layer
    // lists, each with a GradientDrawable as layer 0: the first is the box, the second the
    // indicator.
    Drawable[] children = ((DrawableContainer.DrawableContainerState) border.getConstantState()).getChildren();

    GradientDrawable background = (GradientDrawable) ((LayerDrawable) children[0]).getDrawable(0);
    background.setCornerRadius(cornerRadius);
    // Stroke and corners come from the inherited border fields.
    background.setStroke(borderWidth, super.borderColor);

    GradientDrawable indicator = (GradientDrawable) ((LayerDrawable) children[1]).getDrawable(0);
    indicator.setCornerRadius(cornerRadius);
    indicator.setStroke(borderWidth, super.borderColor);

    // With a transparent color the resource's own fill and indicator tint stay as they are.
    if (color != Color.TRANSPARENT) {
      background.setColor(color);
      // MULTIPLY tints the indicator toward the fill color.
      indicator.setTintMode(PorterDuff.Mode.MULTIPLY);
      indicator.setTint(color);
    }

    // Kept so applyLayout uses this border, not the default, when the spinner is created later.
    this.background = border;

    if (spinner != null) {
      spinner.setBackground(border);
    }
  }

  /**
   * Needs the adapter, so it is only valid after applyLayout.
   */
  public void setColor(int color) {
    textColor = color;
    adapter.notifyDataSetChanged();
  }

  @Override public void setEnabled(boolean enabled) {
    // Before applyLayout there is no spinner, so only the container is enabled or disabled.
    if (spinner != null) {
      spinner.setEnabled(enabled);
    }
    super.setEnabled(enabled);
  }

  @Override public void accept(String name, String value) {
    // Selects the first item whose data value matches, ignoring case; when none matches, the name
    // also goes to the inherited handling.
    if ("datavalue".equalsIgnoreCase(name)) {
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).dataValue.equalsIgnoreCase(value)) {
          spinner.setSelection(i);
          return;
        }
      }
    }
    super.accept(name, value);
  }

  /**
   * One choice: dataValue is what getAttributeValue("datavalue") returns, label is the text shown.
   */
  class DropDownItem {

    private String dataValue;
    private String label;

    DropDownItem(String dataValue, String label) {
      this.dataValue = dataValue;
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Holds no elements in ArrayAdapter's own list; its count and views come from the outer items
   * list.
   */
  class DropDownAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    DropDownAdapter(Context context) {
      super(context, android.R.layout.simple_spinner_item);
      setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    }

    /**
     * Overridden so the count follows items, including after it is refilled from a data source.
     */
    @Override public int getCount() {
      return items.size();
    }

    /**
     * Dropdown rows are reused, so text and colors are set on every call, not only when a row is
     * inflated.
     */
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
      }

      DropDownItem item = items.get(position);
      TextView textView = (TextView) view;
      textView.setText(item.getLabel());
      textView.setPadding(0, 0, 50, 0);
      setTextProperties(textView);
      // Forced after setTextProperties, so the configured text color does not apply to dropdown
      // rows.
      textView.setTextColor(Color.BLACK);

      // The selected row is highlighted light gray; others get white so a reused row loses an old
      // highlight.
      if (position == spinner.getSelectedItemPosition()) {
        textView.setBackgroundColor(Color.LTGRAY);
      } else {
        textView.setBackgroundColor(Color.WHITE);
      }

      return view;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // Label and styling are set only when a new TextView is created; a passed-in view is
      // returned as it is.
      if (view == null) {
        TextView textView = new TextView(getContext());
        view = textView;
        textView.setText(items.get(position).getLabel());
        textView.setPadding(0, 0, 50, 0);
        setTextProperties(textView);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      }
      return view;
    }
  }
}
