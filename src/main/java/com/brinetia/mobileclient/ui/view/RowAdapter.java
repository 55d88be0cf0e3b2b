/*
 * Adapts a PlotComponent's ready-made child views to a ListView: each position hands back the
 * stored view itself, and positions listed in headerPositions count as group headers while the
 * rest are data rows. applyAttribute and applyFlagAttribute take named properties and write
 * colors, texts, selection and flags into the shared model, often invalidating the list so that
 * getView repaints rows from those fields. The values vector holds one string per data row,
 * indexed without headers, so toAdapterPosition, countDataRows and getSelectedValues translate
 * between data indexes and list positions. applyColors loads initial settings from the control,
 * applyBorder strokes a rounded outline around the layout, and ItemFilter filters a separate items
 * list by word prefix.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.engine.AppDefinition;
import app.flow.step.AlignmentOptions;
import app.formula.Value;
import app.util.StringUtils;
import app.form.controls.ListViewControl;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.DpUtils;
import com.brinetia.mobileclient.ui.component.PlotComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class RowAdapter<T>
  extends BaseAdapter
  implements Filterable
{
  /**
   * Unfiltered snapshot of items, taken on the first filter pass and then kept as the source for
   * every later pass.
   */
  private ArrayList<T> allItems;
  private ListRowView currentRow;
  private FormTextView headerRow;
  private ItemFilter itemFilter;
  /**
   * List the filter works over, replaced by each publishResults; getCount and getView read
   * model.childViews instead.
   */
  private List<T> items;
  /**
   * Guards the copying of allItems inside the filter.
   */
  private final Object lock = new Object();
  public PlotComponent model;
  private Vector<String> selectedItems;
  /**
   * One value per data row, indexed by data index with headers not counted, as getSelectedValues
   * and the SelectedValue lookup expect.
   */
  private Vector<String> values = new Vector();
  /**
   * Used as raw pixels for the layout padding and converted from dp for the stroke width in
   * applyBorder.
   */
  private int borderThickness = 1;
  /**
   * -1 is 0xFFFFFFFF, opaque white, until setStrokeColor changes it.
   */
  private int strokeColor = -1;
  
  public RowAdapter(Context context, PlotComponent model)
  {
    this.model = model;
  }
  
  /**
   * Caps the transparency used for group header backgrounds at 50: 80 becomes 50, while 30 comes
   * back unchanged.
   */
  private int clampToMax(int transparency)
  {
    if (transparency > 50) {
      transparency = 50;
    }
    return transparency;
  }
  
  /**
   * Only hides the action button of the previous row; the new position just gates the call, so
   * both positions must be in range and the new one must be a data row. With previousPosition -1,
   * as after a cleared selection, nothing is hidden.
   */
  private void selectRow(int previousPosition, int newPosition)
  {
    if ((newPosition >= 0) && (newPosition < this.model.childViews.size()) && (previousPosition >= 0) && (previousPosition < this.model.childViews.size()) && (getItemViewType(newPosition) == 0))
    {
      ListRowView previousRow = (ListRowView)this.model.childViews.get(previousPosition);
      if (previousRow != null) {
        previousRow.hideActionButton();
      }
    }
  }
  
  private void setActionBackgroundColor(String colorText)
  {
    int color = ColorParser.parseColor(colorText, Color.RED);
    try
    {
      // An unchanged color returns early, so no row is touched.
      if (this.model.actionBackgroundColor == color) {
        return;
      }
      this.model.actionBackgroundColor = color;
      int count = this.model.childViews.size();
      // Header rows are skipped because they are FormTextViews and would fail the ListRowView
      // cast.
      for (int k = 0; k < count; k++) {
        if (getItemViewType(k) == 0) {
          ((ListRowView)this.model.childViews.get(k)).setActionButtonBackgroundColor(color);
        }
      }
    }
    catch (Exception e)
    {
      // The model already holds the new color here, even if updating a row failed partway through.
      e.printStackTrace();
    }
  }
  
  private void setActionForegroundColor(String colorText)
  {
    int color = ColorParser.parseColor(colorText, Color.WHITE);
    try
    {
      if (this.model.actionForegroundColor == color) {
        return;
      }
      // Same flow as the background color, but the fallback passed in is white.
      this.model.actionForegroundColor = color;
      int count = this.model.childViews.size();
      for (int k = 0; k < count; k++) {
        if (getItemViewType(k) == 0) {
          ((ListRowView)this.model.childViews.get(k)).setActionButtonForegroundColor(color);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Applies one named property to the model and the list and returns true when the property is one
   * of those handled here, false otherwise. key names the form screen's label list, which is used
   * when the control has no data source.
   */
  public boolean applyAttribute(ListViewControl control, final ListView listView, String key, String property, String value)
  {
    if (property.equals("SelectedValue"))
    {
      // Without a data source, the session list stored under key supplies the
      // values.
      if (StringUtils.isEmpty(control.dataSource))
      {
        // The label's position in this list is taken as the data index of the matching row.
        List labels = AppMain.appRepository.getCurrentFormScreen().labelsByName.get(key);
        int index = labels.indexOf(value);
        this.model.selectedValue = value;
        this.model.selectedDataIndex = index;
        // If the value is not found, the selection is cleared. The selectedValue keeps the text only
        // when the list is empty.
        if (index == -1)
        {
          this.model.selectedIndex = index;
          if (labels.size() > 0) {
            this.model.selectedValue = "";
          }
        }
        else
        {
          // Converts the data index to a list position that counts headers; with a header at 0,
          // data index 0 becomes position 1.
          int position = toAdapterPosition(index);
          // Called before selectedIndex is overwritten, so it still sees the previously selected
          // row.
          selectRow(this.model.selectedIndex, position);
          this.model.selectedIndex = position;
          listView.requestFocusFromTouch();
        }
        // Posted so that it runs after pending layout; it reads selectedIndex when it runs, which
        // is -1 in the not-found case.
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(RowAdapter.this.model.selectedIndex);
          }
        });
        listView.setSelected(true);
        return true;
      }
      // With a data source, values is scanned for the first exact match, so if a value appears
      // twice the earlier row is selected.
      int count = getValueCount();
      for (int k = 0; k < count; k++)
      {
        String candidate = getValueAt(k);
        if (value.equals(candidate))
        {
          this.model.selectedDataIndex = k;
          int position = toAdapterPosition(k);
          selectRow(this.model.selectedIndex, position);
          this.model.selectedIndex = position;
          this.model.selectedValue = candidate;
          listView.requestFocusFromTouch();
          listView.post(new Runnable()
          {
            public void run()
            {
              listView.setSelection(RowAdapter.this.model.selectedIndex);
            }
          });
          listView.setSelected(true);
          return true;
        }
      }
      // No match clears both indexes but leaves selectedValue as it was.
      this.model.selectedDataIndex = -1;
      this.model.selectedIndex = -1;
      listView.post(new Runnable()
      {
        public void run()
        {
          listView.setSelection(RowAdapter.this.model.selectedIndex);
        }
      });
      listView.setSelected(false);
      return true;
    }
    if (property.equals("ActionText"))
    {
      // Must run before actionText is updated, because it skips the rows when the text equals
      // actionText.
      setActionButtonText(value);
      // invalidateViews makes the visible rows redraw through getView with the new text.
      listView.invalidateViews();
      this.model.actionText = value;
      return true;
    }
    if (property.equals("ActionBackgroundColor"))
    {
      setActionBackgroundColor(value.trim());
      listView.invalidateViews();
      return true;
    }
    if (property.equals("ActionForegroundColor"))
    {
      setActionForegroundColor(value.trim());
      listView.invalidateViews();
      return true;
    }
    if (property.equals("RowColorPrimary"))
    {
      // The control's background transparency is folded into the color's alpha.
      this.model.rowColorPrimary = ColorParser.parseColor(value.trim(), Color.WHITE, ColorParser.toAlpha(control.backgroundTransparency));
      listView.invalidateViews();
      return true;
    }
    if (property.equals("RowColorSecondary"))
    {
      this.model.rowColorSecondary = ColorParser.parseColor(value.trim(), Color.WHITE, ColorParser.toAlpha(control.backgroundTransparency));
      listView.invalidateViews();
      return true;
    }
    if (property.equals("SelectedRowBackgroundColor"))
    {
      // Multi-select rows read checkedRowBackgroundColor and single-select rows read
      // selectedRowBackgroundColor, so only the field for the current mode is set.
      if (this.model.multiSelect) {
        // There is no invalidateViews here, so the new color shows the next time rows are drawn.
        this.model.checkedRowBackgroundColor = ColorParser.parseColor(value.trim(), -2302756, ColorParser.toAlpha(control.backgroundTransparency));
      } else {
        this.model.selectedRowBackgroundColor = ColorParser.parseColor(value.trim(), -16737561, ColorParser.toAlpha(control.backgroundTransparency));
      }
      this.model.selectedRowBackgroundColorText = value.trim();
      return true;
    }
    if (property.equals("SelectedRowForegroundColor"))
    {
      this.model.selectedRowForegroundColor = ColorParser.parseColor(value.trim(), Color.BLACK);
      this.model.selectedRowForegroundColorText = value.trim();
      return true;
    }
    if (property.equals("PullDownText"))
    {
      this.model.pullDownText = value;
      listView.invalidateViews();
      return true;
    }
    if (property.equals("ReleaseText"))
    {
      this.model.releaseText = value;
      listView.invalidateViews();
      return true;
    }
    if (property.equals("GroupHeaderBackgroundColor"))
    {
      // Header backgrounds use the capped transparency; a transparency of 80 is applied as 50.
      this.model.headerBackgroundColor = ColorParser.parseColor(value.trim(), Color.LTGRAY, ColorParser.toAlpha(clampToMax(control.backgroundTransparency)));
      this.model.headerBackgroundColorText = value.trim();
      return true;
    }
    if (property.equals("GroupHeaderForegroundColor"))
    {
      this.model.headerForegroundColor = ColorParser.parseColor(value.trim(), Color.LTGRAY);
      this.model.headerForegroundColorText = value.trim();
      return true;
    }
    if (property.equals("GroupHeaderFontSize"))
    {
      // A null, empty or unparsable value leaves the size at 0.
      float size = 0.0F;
      if ((value != null) && (value.length() > 0)) {
        try
        {
          size = Float.parseFloat(value);
        }
        catch (Exception e)
        {
          // an unparsable size leaves 0
        }
      }
      this.model.textStyle.setSize(size);
      return true;
    }
    if (property.equals("GroupHeaderFont"))
    {
      this.model.textStyle.setFontName(value);
      return true;
    }
    if (property.equals("GroupHeaderTextJustification"))
    {
      // Text that matches none of the alignments leaves headerJustification unchanged; getView turns
      // headerJustification into the header's gravity.
      if (value.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[0])) {
        this.model.headerJustification = 0;
      } else if (value.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2])) {
        this.model.headerJustification = 2;
      } else if (value.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1])) {
        this.model.headerJustification = 1;
      }
      return true;
    }
    // false means the property is not one of those handled above.
    return false;
  }
  
  /**
   * Applies numeric flag properties. Enabled, MultiSelect and RowDividers are on only at exactly
   * 1.0, while the font flags are on for any nonzero value, so 0.5 disables the list but turns
   * bold on.
   */
  public boolean applyFlagAttribute(RelativeLayout layout, final ListView listView, String property, double value)
  {
    if (property.equals("Enabled"))
    {
      layout.setEnabled(value == 1.0D);
      layout.setFocusable(value == 1.0D);
      layout.setFocusableInTouchMode(value == 1.0D);
      // Only exactly 0 blocks descendants; a value such as 0.5 disables the layout yet still lets
      // descendants take focus.
      if (value == 0.0D) {
        // Keeps the children of the rows from taking focus while the list is disabled.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      } else {
        layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      }
      listView.setEnabled(value == 1.0D);
      listView.setFocusable(value == 1.0D);
      listView.setFocusableInTouchMode(value == 1.0D);
      // rowsEnabled false makes getView paint every unselected row in one fixed color instead of
      // the row colors.
      this.model.enabled = (value == 1.0D);
      this.model.rowsEnabled = (value == 1.0D);
      return true;
    }
    if (property.equals("MultiSelect"))
    {
      if (value == 1.0D)
      {
        this.model.multiSelect = true;
      }
      else
      {
        // Leaving multi-select clears the data index, but selectedIndex is kept.
        this.model.selectedDataIndex = -1;
        this.model.multiSelect = false;
      }
      return true;
    }
    if (property.equals("GroupHeaderFontBold"))
    {
      this.model.textStyle.setBold(value != 0.0D);
      return true;
    }
    if (property.equals("GroupHeaderFontItalic"))
    {
      this.model.textStyle.setItalic(value != 0.0D);
      return true;
    }
    if (property.equals("GroupHeaderFontUnderline"))
    {
      this.model.textStyle.setUnderlined(value != 0.0D);
      return true;
    }
    if (property.equals("RowDividers"))
    {
      this.model.rowDividers = (value == 1.0D);
      if (!this.model.rowDividers) {
        // Divider heights are in pixels, so 0 hides the dividers and 2 draws two-pixel lines.
        listView.setDividerHeight(0);
      } else {
        listView.setDividerHeight(2);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Does nothing unless model.borders is set. Each corner gets a radius of 10 when the control's
   * margin for that corner is positive and stays square otherwise.
   */
  public void applyBorder(ListViewControl control, RelativeLayout layout)
  {
    if (this.model.borders)
    {
      int topLeft = 0;
      int topRight = 0;
      int bottomLeft = 0;
      int bottomRight = 0;
      if (control.topLeftMargin > 0) {
        topLeft = 10;
      }
      if (control.topRightMargin > 0) {
        topRight = 10;
      }
      if (control.bottomLeftMargin > 0) {
        bottomLeft = 10;
      }
      if (control.bottomRightMargin > 0) {
        bottomRight = 10;
      }
      // Padding is at least 2: a thickness of 1 gives padding 2, and a thickness of 4 gives 4.
      if (2 > this.borderThickness) {
        layout.setPadding(2, 2, 2, 2);
      } else {
        layout.setPadding(this.borderThickness, this.borderThickness, this.borderThickness, this.borderThickness);
      }
      // RoundRectShape takes x/y radius pairs clockwise from top-left, so bottomRight comes
      // before bottomLeft.
      RoundRectShape shape = new RoundRectShape(new float[] { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft }, null, null);
      ShapeDrawable border = new ShapeDrawable(shape);
      border.getPaint().setColor(this.strokeColor);
      border.getPaint().setStyle(Paint.Style.STROKE);
      border.getPaint().setAntiAlias(true);
      border.getPaint().setDither(true);
      // borderThickness is the stroke width in dp.
      border.getPaint().setStrokeWidth(DpUtils.dpToPx(this.borderThickness));
      // Replaces any existing background; clearBackground removes it again.
      layout.setBackgroundDrawable(border);
    }
  }
  
  /**
   * Reads the initial property values from the control and writes them into component, except the
   * group header colors, which go into this.model. Missing values leave the fields as they are,
   * apart from the two selected-row backgrounds, which always get a value.
   */
  public void applyColors(ListViewControl control, PlotComponent component)
  {
    Value primaryColor = control.takeValue("RowColorPrimary", AppMain.appRepository);
    if (primaryColor != null) {
      component.rowColorPrimary = ColorParser.parseColor(primaryColor.text, Color.WHITE, ColorParser.toAlpha(control.backgroundTransparency));
    }
    Value secondaryColor = control.takeValue("RowColorSecondary", AppMain.appRepository);
    if (secondaryColor != null) {
      component.rowColorSecondary = ColorParser.parseColor(secondaryColor.text, Color.WHITE, ColorParser.toAlpha(control.backgroundTransparency));
    }
    Value selectedBackground = control.takeValue("SelectedRowBackgroundColor", AppMain.appRepository);
    if (selectedBackground != null)
    {
      // Both the checked and the selected backgrounds come from the same text, so switching
      // MultiSelect later keeps a matching color, unlike applyAttribute, which sets only the field
      // for the current mode.
      component.checkedRowBackgroundColor = ColorParser.parseColor(selectedBackground.text, -2302756, ColorParser.toAlpha(control.backgroundTransparency));
      component.selectedRowBackgroundColor = ColorParser.parseColor(selectedBackground.text, -16737561, ColorParser.toAlpha(control.backgroundTransparency));
      component.selectedRowBackgroundColorText = selectedBackground.text;
    }
    else
    {
      // Without a value, the fixed default colors get the control's transparency as alpha.
      component.selectedRowBackgroundColor = ColorParser.applyAlpha(ColorParser.toAlpha(control.backgroundTransparency), -16737561);
      component.checkedRowBackgroundColor = ColorParser.applyAlpha(ColorParser.toAlpha(control.backgroundTransparency), -2302756);
    }
    Value selectedForeground = control.takeValue("SelectedRowForegroundColor", AppMain.appRepository);
    if (selectedForeground != null)
    {
      component.selectedRowForegroundColor = ColorParser.parseColor(selectedForeground.text, Color.WHITE);
      component.selectedRowForegroundColorText = selectedForeground.text;
    }
    Value actionText = control.takeValue("ActionText", AppMain.appRepository);
    if ((actionText != null) && (!StringUtils.isEmpty(actionText.text))) {
      try
      {
        // If unquote throws, both texts become empty.
        component.actionText = AppDefinition.unquote(actionText.text);
        control.actionText = component.actionText;
      }
      catch (Exception e)
      {
        component.actionText = "";
        control.actionText = "";
      }
    }
    Value pullDownText = control.takeValue("PullDownText", AppMain.appRepository);
    if ((pullDownText != null) && (!StringUtils.isEmpty(pullDownText.text))) {
      try
      {
        component.pullDownText = AppDefinition.unquote(pullDownText.text);
        control.pullDownText = AppDefinition.unquote(pullDownText.text);
      }
      catch (Exception e)
      {
        component.pullDownText = "";
        control.pullDownText = "";
      }
    }
    Value releaseText = control.takeValue("ReleaseText", AppMain.appRepository);
    if ((releaseText != null) && (!StringUtils.isEmpty(releaseText.text))) {
      try
      {
        component.releaseText = AppDefinition.unquote(releaseText.text);
        control.releaseText = AppDefinition.unquote(releaseText.text);
      }
      catch (Exception e)
      {
        control.releaseText = "";
      }
    }
    // Empty text is ignored here, so the header colors keep their earlier values.
    Value headerBackground = control.takeValue("GroupHeaderBackgroundColor", AppMain.appRepository);
    if ((headerBackground != null) && (!StringUtils.isEmpty(headerBackground.text)))
    {
      this.model.headerBackgroundColor = ColorParser.parseColor(headerBackground.text, Color.LTGRAY, ColorParser.toAlpha(clampToMax(control.backgroundTransparency)));
      this.model.headerBackgroundColorText = headerBackground.text;
    }
    Value headerForeground = control.takeValue("GroupHeaderForegroundColor", AppMain.appRepository);
    if ((headerForeground != null) && (!StringUtils.isEmpty(headerForeground.text)))
    {
      this.model.headerForegroundColor = ColorParser.parseColor(headerForeground.text, Color.LTGRAY);
      this.model.headerForegroundColorText = headerForeground.text;
    }
  }
  
  public void clearBackground(RelativeLayout layout)
  {
    layout.setBackground(null);
  }
  
  /**
   * Returns the data index of the row at the given position by counting data rows at positions 0
   * through position and subtracting one. With headers at 0 and 3, position 4 gives 2. It returns
   * -1 if there are no data rows.
   */
  public int countDataRows(int position)
  {
    int i = 0;
    int dataIndex = -1;
    while (i <= position)
    {
      if (getItemViewType(i) == 0) {
        dataIndex++;
      }
      i++;
    }
    return dataIndex;
  }
  
  /**
   * childViews holds headers and data rows alike, so both are counted.
   */
  public int getCount()
  {
    return this.model.childViews.size();
  }
  
  public Filter getFilter()
  {
    // Created on first use and reused after that.
    if (this.itemFilter == null) {
      this.itemFilter = new ItemFilter();
    }
    return this.itemFilter;
  }
  
  public Object getItem(int position)
  {
    // Returns the stored view itself, not a data value.
    return this.model.childViews.get(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  // Type 1 marks a group header row, type 0 a data row.
  public int getItemViewType(int position)
  {
    return this.model.headerPositions.contains(Integer.valueOf(position)) ? 1 : 0;
  }
  
  /**
   * Rebuilds selectedItems on each call. The number of headers passed so far is subtracted from
   * the position to reach the values index; with a header at 0, a selected row at position 2 reads
   * values[1].
   */
  public Vector<String> getSelectedValues()
  {
    this.selectedItems = new Vector();
    int count = this.model.childViews.size();
    // number of group headers passed so far
    int headers = 0;
    for (int k = 0; k < count; k++)
    {
      int type = getItemViewType(k);
      if (type == 0)
      {
        if (((ListRowView)this.model.childViews.get(k)).isSelected()) {
          this.selectedItems.addElement(getValueAt(k - headers));
        }
      }
      else if (type == 1) {
        headers++;
      }
    }
    return this.selectedItems;
  }
  
  /**
   * Ignores convertView and restyles the stored view for position before returning it, so each row
   * keeps its own view.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    if (getItemViewType(position) == 1)
    {
      this.headerRow = ((FormTextView)this.model.childViews.get(position));
      int alignment = this.model.headerJustification;
      // headerJustification 0 means left, 2 center and 1 right; any other value keeps the header's
      // current gravity.
      if (alignment == 0)
      {
        this.headerRow.gravity = Gravity.LEFT;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      else if (alignment == 2)
      {
        this.headerRow.gravity = Gravity.CENTER;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      else if (alignment == 1)
      {
        this.headerRow.gravity = Gravity.RIGHT;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      try
      {
        this.headerRow.setBackgroundColor(this.model.headerBackgroundColor);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        this.headerRow.setBackgroundColor(Color.WHITE);
      }
      try
      {
        this.headerRow.setTextColor(this.model.headerForegroundColor);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        this.headerRow.setTextColor(Color.BLACK);
      }
      this.headerRow.setTypeface(this.model.textStyle.getTypeface());
      this.headerRow.setTextSize(this.model.textStyle.getSizeUnit(), this.model.textStyle.getSize());
      // Only non-empty header text is restyled.
      if (this.headerRow.getText().length() > 0) {
        this.headerRow.setText(this.model.textStyle.applyStyle(this.headerRow.getText()));
      }
      view = this.headerRow;
      // Headers can be neither focused nor clicked.
      view.setFocusable(false);
      view.setFocusableInTouchMode(false);
      view.setOnClickListener(null);
      // Both fields hold a view only during this call.
      this.headerRow = null;
    }
    else
    {
      this.currentRow = ((ListRowView)this.model.childViews.get(position));
      // Single-select marks the row at selectedIndex, while multi-select marks each row whose
      // isSelected() is true.
      if (!this.model.multiSelect)
      {
        if (this.model.selectedIndex != position)
        {
          try
          {
            // Stripes follow the row's own getIndex(), not its position: even indexes get the
            // primary color and odd ones the secondary. A disabled list uses LTGRAY here and GRAY
            // in multi-select.
            if (this.currentRow.getIndex() % 2 == 0)
            {
              if (this.model.rowsEnabled) {
                this.currentRow.setBackgroundColor(this.model.rowColorPrimary);
              } else {
                this.currentRow.setBackgroundColor(Color.LTGRAY);
              }
            }
            else if (this.model.rowsEnabled) {
              this.currentRow.setBackgroundColor(this.model.rowColorSecondary);
            } else {
              this.currentRow.setBackgroundColor(Color.LTGRAY);
            }
            // Undoes a selected foreground left over from an earlier selection.
            this.currentRow.restoreForeground();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          this.currentRow.setBackgroundColor(this.model.selectedRowBackgroundColor);
          this.currentRow.setForegroundColor(this.model.selectedRowForegroundColor);
        }
      }
      else if (this.currentRow.isSelected())
      {
        this.currentRow.setBackgroundColor(this.model.checkedRowBackgroundColor);
        this.currentRow.setForegroundColor(this.model.selectedRowForegroundColor);
      }
      else
      {
        try
        {
          if (this.currentRow.getIndex() % 2 == 0)
          {
            if (this.model.rowsEnabled) {
              this.currentRow.setBackgroundColor(this.model.rowColorPrimary);
            } else {
              this.currentRow.setBackgroundColor(Color.GRAY);
            }
          }
          else if (this.model.rowsEnabled) {
            this.currentRow.setBackgroundColor(this.model.rowColorSecondary);
          } else {
            this.currentRow.setBackgroundColor(Color.GRAY);
          }
          this.currentRow.restoreForeground();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      view = this.currentRow;
      this.currentRow = null;
    }
    return view;
  }
  
  /**
   * index is a data index, so headers are not counted.
   */
  public String getValueAt(int index)
  {
    return this.values.elementAt(index);
  }
  
  public int getValueCount()
  {
    if (this.values != null) {}
    // Returns values.size() on the first pass of the loop.
    for (int i = this.values.size();; i = 0) {
      return i;
    }
  }
  
  public void insertValue(int index, String value)
  {
    // Shifts the later values up by one; index must lie between 0 and the current size.
    this.values.insertElementAt(value, index);
  }
  
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
  }
  
  /**
   * Empty or unchanged text leaves the rows alone. actionText is not updated here, so callers
   * must set it afterwards.
   */
  public void setActionButtonText(String text)
  {
    if ((!StringUtils.isEmpty(text)) && (!this.model.actionText.equals(text)))
    {
      int count = this.model.childViews.size();
      // Header rows are skipped because they have no action button.
      for (int j = 0; j < count; j++) {
        if (getItemViewType(j) == 0) {
          ((ListRowView)this.model.childViews.get(j)).setActionButtonText(text);
        }
      }
    }
  }
  
  public void setBorderThickness(int thickness, ListViewControl control, RelativeLayout layout)
  {
    // The border is redrawn at once, which has an effect only when model.borders is set.
    this.borderThickness = thickness;
    applyBorder(control, layout);
  }
  
  public void setStrokeColor(int color, ListViewControl control, RelativeLayout layout)
  {
    this.strokeColor = color;
    applyBorder(control, layout);
  }
  
  // Maps a data row index to its list position, counting the group headers before it.
  int toAdapterPosition(int dataIndex)
  {
    int headers = 0;
    int rowIndex = 0;
    // Headers are counted before the match test, so a header just before the wanted row is
    // included. With headers at 0 and 3, data index 2 ends at k=3 with headers 2 and rowIndex 2,
    // which returns 4.
    for (int k = 0; k < getCount(); k++)
    {
      if (getItemViewType(k) == 1) {
        headers++;
      }
      if (dataIndex == rowIndex) {
        return headers + rowIndex;
      }
      if (getItemViewType(k) == 0) {
        rowIndex++;
      }
    }
    // Reached when dataIndex is never matched, for example -1 or an index past the last row.
    return 0;
  }
  
  /**
   * Android runs performFiltering on a worker thread and publishResults on the UI thread.
   */
  private class ItemFilter
    extends Filter
  {
    private ItemFilter() {}
    
    protected Filter.FilterResults performFiltering(CharSequence constraint)
    {
      Filter.FilterResults results = new Filter.FilterResults();
      // The first pass snapshots items, so every later pass filters from the full set and not from
      // earlier results.
      if (RowAdapter.this.allItems == null) {
        synchronized (RowAdapter.this.lock)
        {
          RowAdapter.this.allItems = new ArrayList(RowAdapter.this.items);
        }
      }
      // An item matches if its lowercased toString() starts with the prefix or any space-separated
      // word does; "New York" matches "yo". An empty constraint returns a copy of all items.
      if ((constraint != null) && (constraint.length() != 0))
      {
        String prefix = constraint.toString().toLowerCase(Locale.US);
        ArrayList snapshot = RowAdapter.this.allItems;
        int count = snapshot.size();
        ArrayList matches = new ArrayList(count);
        for (int j = 0; j < count; j++)
        {
          Object item = snapshot.get(j);
          String text = item.toString().toLowerCase(Locale.US);
          if (!text.startsWith(prefix))
          {
            String[] words = text.split(" ");
            int wordCount = words.length;
            for (int m = 0; m < wordCount; m++) {
              if (words[m].startsWith(prefix))
              {
                matches.add(item);
                break;
              }
            }
          }
          else
          {
            matches.add(item);
          }
        }
        results.values = matches;
        results.count = matches.size();
      }
      else
      {
        synchronized (RowAdapter.this.lock)
        {
          ArrayList copy = new ArrayList(RowAdapter.this.allItems);
          results.values = copy;
          results.count = copy.size();
        }
      }
      return results;
    }
    
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, Filter.FilterResults results)
    {
      // items is replaced by the results; an empty result invalidates the data set instead of
      // reporting a change.
      RowAdapter.this.items = ((List)results.values);
      if (results.count > 0)
      {
        RowAdapter.this.notifyDataSetChanged();
        return;
      }
      RowAdapter.this.notifyDataSetInvalidated();
    }
  }
}
