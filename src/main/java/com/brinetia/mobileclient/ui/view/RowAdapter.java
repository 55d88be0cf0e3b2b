package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
  private ArrayList<T> allItems;
  private ListRowView currentRow;
  private FormTextView headerRow;
  private ItemFilter itemFilter;
  private List<T> items;
  private final Object lock = new Object();
  public PlotComponent model;
  private Vector<String> selectedItems;
  private Vector<String> values = new Vector();
  private int cornerRadius = 1;
  private int strokeColor = -1;
  
  public RowAdapter(Context paramContext, PlotComponent paramPlotComponent)
  {
    this.model = paramPlotComponent;
  }
  
  /**
   * Caps the transparency used for group headers at 50, e.g. 80 becomes 50 and 30 stays 30.
   */
  private int clampToMax(int paramInt)
  {
    if (paramInt > 50) {
      paramInt = 50;
    }
    return paramInt;
  }
  
  /**
   * Hides the action button on the row at the first position, but only when both positions are in
   * range and the second one is a data row.
   */
  private void selectRow(int paramInt1, int paramInt2)
  {
    if ((paramInt2 >= 0) && (paramInt2 < this.model.childViews.size()) && (paramInt1 >= 0) && (paramInt1 < this.model.childViews.size()) && (getItemViewType(paramInt2) == 0))
    {
      ListRowView localListRowView = (ListRowView)this.model.childViews.get(paramInt1);
      if (localListRowView != null) {
        localListRowView.hideActionButton();
      }
    }
  }
  
  /**
   * An unparsable color falls back to the given default. An unchanged color returns early so the
   * rows are not walked again.
   */
  private void setActionBackgroundColor(String paramString)
  {
    int i = ColorParser.parseColor(paramString, -65536);
    try
    {
      if (this.model.highlightColor == i) {
        return;
      }
      this.model.highlightColor = i;
      int j = this.model.childViews.size();
      for (int k = 0; k < j; k++) {
        // Only data rows are ListRowView; headers are FormTextView, so the type check keeps the
        // cast valid.
        if (getItemViewType(k) == 0) {
          ((ListRowView)this.model.childViews.get(k)).setActionButtonBackgroundColor(i);
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  private void setActionForegroundColor(String paramString)
  {
    int i = ColorParser.parseColor(paramString, -1);
    try
    {
      if (this.model.zIndex == i) {
        return;
      }
      this.model.zIndex = i;
      int j = this.model.childViews.size();
      for (int k = 0; k < j; k++) {
        if (getItemViewType(k) == 0) {
          ((ListRowView)this.model.childViews.get(k)).setActionButtonForegroundColor(i);
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Returns true when the attribute name is handled here and false otherwise, so the caller can
   * try other handlers.
   */
  public boolean applyAttribute(ListViewControl paramListViewControl, final ListView paramListView, String paramString1, String paramString2, String paramString3)
  {
    if (paramString2.equals("SelectedValue"))
    {
      // Without a data source, the session list stored under the name in paramString1 supplies the
      // values.
      if (StringUtils.isEmpty(paramListViewControl.dataSource))
      {
        List localList = AppMain.appRepository.getCurrentFormScreen().labelsByName.get(paramString1);
        int i = localList.indexOf(paramString3);
        this.model.placeholder = paramString3;
        this.model.childIndex = i;
        // If the value is not found, the selection is cleared. The placeholder keeps the text only
        // when the list is empty.
        if (i == -1)
        {
          this.model.selectedIndex = i;
          if (localList.size() > 0) {
            this.model.placeholder = "";
          }
        }
        else
        {
          // Converts the data index to a list position, because group headers take positions too.
          int n = toAdapterPosition(i);
          selectRow(this.model.selectedIndex, n);
          this.model.selectedIndex = n;
          paramListView.requestFocusFromTouch();
        }
        // Posted so the selection is applied after the list has laid out its rows.
        paramListView.post(new Runnable()
        {
          public void run()
          {
            paramListView.setSelection(RowAdapter.this.model.selectedIndex);
          }
        });
        paramListView.setSelected(true);
        return true;
      }
      int j = getValueCount();
      // The first matching value wins when values repeat.
      for (int k = 0; k < j; k++)
      {
        String str = getValueAt(k);
        if (paramString3.equals(str))
        {
          this.model.childIndex = k;
          int m = toAdapterPosition(k);
          selectRow(this.model.selectedIndex, m);
          this.model.selectedIndex = m;
          this.model.placeholder = str;
          paramListView.requestFocusFromTouch();
          paramListView.post(new Runnable()
          {
            public void run()
            {
              paramListView.setSelection(RowAdapter.this.model.selectedIndex);
            }
          });
          paramListView.setSelected(true);
          return true;
        }
      }
      // No match clears both the data index and the list position.
      this.model.childIndex = -1;
      this.model.selectedIndex = -1;
      paramListView.post(new Runnable()
      {
        public void run()
        {
          paramListView.setSelection(RowAdapter.this.model.selectedIndex);
        }
      });
      paramListView.setSelected(false);
      return true;
    }
    if (paramString2.equals("ActionText"))
    {
      // Must run before centerLabel is updated, because it skips the rows when the text equals
      // centerLabel.
      setActionButtonText(paramString3);
      paramListView.invalidateViews();
      this.model.centerLabel = paramString3;
      return true;
    }
    if (paramString2.equals("ActionBackgroundColor"))
    {
      setActionBackgroundColor(paramString3.trim());
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("ActionForegroundColor"))
    {
      setActionForegroundColor(paramString3.trim());
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("RowColorPrimary"))
    {
      this.model.marginLeft = ColorParser.parseColor(paramString3.trim(), -1, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("RowColorSecondary"))
    {
      this.model.marginRight = ColorParser.parseColor(paramString3.trim(), -1, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("SelectedRowBackgroundColor"))
    {
      // Multi-select rows read columnWidth and single-select rows read rowCount, so only the field
      // for the current mode is set.
      if (this.model.collapsible) {
        this.model.columnWidth = ColorParser.parseColor(paramString3.trim(), -2302756, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      } else {
        this.model.rowCount = ColorParser.parseColor(paramString3.trim(), -16737561, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      }
      this.model.subtitleText = paramString3.trim();
      return true;
    }
    if (paramString2.equals("SelectedRowForegroundColor"))
    {
      this.model.columnSpan = ColorParser.parseColor(paramString3.trim(), -16777216);
      this.model.titleText = paramString3.trim();
      return true;
    }
    if (paramString2.equals("PullDownText"))
    {
      this.model.leftLabel = paramString3;
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("ReleaseText"))
    {
      this.model.rightLabel = paramString3;
      paramListView.invalidateViews();
      return true;
    }
    if (paramString2.equals("GroupHeaderBackgroundColor"))
    {
      this.model.radius = ColorParser.parseColor(paramString3.trim(), -3355444, ColorParser.toAlpha(clampToMax(paramListViewControl.backgroundTransparency)));
      this.model.captionText = paramString3.trim();
      return true;
    }
    if (paramString2.equals("GroupHeaderForegroundColor"))
    {
      this.model.elevation = ColorParser.parseColor(paramString3.trim(), -3355444);
      this.model.iconName = paramString3.trim();
      return true;
    }
    if (paramString2.equals("GroupHeaderFontSize"))
    {
      // Null, empty or unparsable text gives a size of 0.
      float f = 0.0F;
      if ((paramString3 != null) && (paramString3.length() > 0)) {
        try
        {
          f = Float.parseFloat(paramString3);
        }
        catch (Exception localException)
        {
          // an unparsable size leaves 0
        }
      }
      this.model.textStyle.setSize(f);
      return true;
    }
    if (paramString2.equals("GroupHeaderFont"))
    {
      this.model.textStyle.setFontName(paramString3);
      return true;
    }
    if (paramString2.equals("GroupHeaderTextJustification"))
    {
      // Text that matches none of the alignments leaves borderWidth unchanged; getView turns
      // borderWidth into the header's gravity.
      if (paramString3.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[0])) {
        this.model.borderWidth = 0;
      } else if (paramString3.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2])) {
        this.model.borderWidth = 2;
      } else if (paramString3.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1])) {
        this.model.borderWidth = 1;
      }
      return true;
    }
    return false;
  }
  
  public boolean applyFlagAttribute(RelativeLayout paramRelativeLayout, final ListView paramListView, String paramString, double paramDouble)
  {
    if (paramString.equals("Enabled"))
    {
      // Only exactly 1.0 enables. Other nonzero values disable the views but take the same
      // descendant-focusability branch as enabled.
      paramRelativeLayout.setEnabled(paramDouble == 1.0D);
      paramRelativeLayout.setFocusable(paramDouble == 1.0D);
      paramRelativeLayout.setFocusableInTouchMode(paramDouble == 1.0D);
      if (paramDouble == 0.0D) {
        paramRelativeLayout.setDescendantFocusability(393216);
      } else {
        paramRelativeLayout.setDescendantFocusability(262144);
      }
      paramListView.setEnabled(paramDouble == 1.0D);
      paramListView.setFocusable(paramDouble == 1.0D);
      paramListView.setFocusableInTouchMode(paramDouble == 1.0D);
      // visibleRows false makes getView paint every unselected row in one fixed color instead of
      // the row colors.
      this.model.expanded = (paramDouble == 1.0D);
      this.model.visibleRows = (paramDouble == 1.0D);
      return true;
    }
    if (paramString.equals("MultiSelect"))
    {
      if (paramDouble == 1.0D)
      {
        this.model.collapsible = true;
      }
      else
      {
        // Leaving multi-select clears the data index of the selection.
        this.model.childIndex = -1;
        this.model.collapsible = false;
      }
      return true;
    }
    if (paramString.equals("GroupHeaderFontBold"))
    {
      this.model.textStyle.setBold(paramDouble != 0.0D);
      return true;
    }
    if (paramString.equals("GroupHeaderFontItalic"))
    {
      this.model.textStyle.setItalic(paramDouble != 0.0D);
      return true;
    }
    if (paramString.equals("GroupHeaderFontUnderline"))
    {
      this.model.textStyle.setUnderlined(paramDouble != 0.0D);
      return true;
    }
    if (paramString.equals("RowDividers"))
    {
      this.model.dirty = (paramDouble == 1.0D);
      if (!this.model.dirty) {
        paramListView.setDividerHeight(0);
      } else {
        // The divider height is in pixels.
        paramListView.setDividerHeight(2);
      }
      return true;
    }
    return false;
  }
  
  public void applyBorder(ListViewControl paramListViewControl, RelativeLayout paramRelativeLayout)
  {
    // Does nothing unless the model is bordered.
    if (this.model.visible)
    {
      int i = 0;
      int j = 0;
      int k = 0;
      int m = 0;
      // Each corner is rounded with a radius of 10, in pixels without dp conversion, when its
      // round value is positive.
      if (paramListViewControl.topLeftMargin > 0) {
        i = 10;
      }
      if (paramListViewControl.topRightMargin > 0) {
        j = 10;
      }
      if (paramListViewControl.bottomLeftMargin > 0) {
        k = 10;
      }
      if (paramListViewControl.bottomRightMargin > 0) {
        m = 10;
      }
      // The padding is never below 2, so the stroke stays inside the layout.
      if (2 > this.cornerRadius) {
        paramRelativeLayout.setPadding(2, 2, 2, 2);
      } else {
        paramRelativeLayout.setPadding(this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius);
      }
      // RoundRectShape takes x/y radius pairs clockwise from top-left, so bottom-right (m) comes
      // before bottom-left (k).
      RoundRectShape localRoundRectShape = new RoundRectShape(new float[] { i, i, j, j, m, m, k, k }, null, null);
      ShapeDrawable localShapeDrawable = new ShapeDrawable(localRoundRectShape);
      localShapeDrawable.getPaint().setColor(this.strokeColor);
      localShapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
      localShapeDrawable.getPaint().setAntiAlias(true);
      localShapeDrawable.getPaint().setDither(true);
      // cornerRadius serves as the stroke width in dp.
      localShapeDrawable.getPaint().setStrokeWidth(DpUtils.dpToPx(this.cornerRadius));
      paramRelativeLayout.setBackgroundDrawable(localShapeDrawable);
    }
  }
  
  /**
   * Reads the color and label attributes of the control into the given component. The group header
   * colors are written to this.model instead.
   */
  public void applyColors(ListViewControl paramListViewControl, PlotComponent paramPlotComponent)
  {
    Value localValue1 = paramListViewControl.takeValue("RowColorPrimary", AppMain.appRepository);
    if (localValue1 != null) {
      paramPlotComponent.marginLeft = ColorParser.parseColor(localValue1.text, -1, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
    }
    Value localValue2 = paramListViewControl.takeValue("RowColorSecondary", AppMain.appRepository);
    if (localValue2 != null) {
      paramPlotComponent.marginRight = ColorParser.parseColor(localValue2.text, -1, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
    }
    Value localValue3 = paramListViewControl.takeValue("SelectedRowBackgroundColor", AppMain.appRepository);
    if (localValue3 != null)
    {
      // Both the multi-select and single-select selected colors are filled, because the mode may
      // change later.
      paramPlotComponent.columnWidth = ColorParser.parseColor(localValue3.text, -2302756, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      paramPlotComponent.rowCount = ColorParser.parseColor(localValue3.text, -16737561, ColorParser.toAlpha(paramListViewControl.backgroundTransparency));
      paramPlotComponent.subtitleText = localValue3.text;
    }
    else
    {
      // Without the attribute, the control's transparency is still applied to the default colors.
      paramPlotComponent.rowCount = ColorParser.applyAlpha(ColorParser.toAlpha(paramListViewControl.backgroundTransparency), -16737561);
      paramPlotComponent.columnWidth = ColorParser.applyAlpha(ColorParser.toAlpha(paramListViewControl.backgroundTransparency), -2302756);
    }
    Value localValue4 = paramListViewControl.takeValue("SelectedRowForegroundColor", AppMain.appRepository);
    if (localValue4 != null)
    {
      paramPlotComponent.columnSpan = ColorParser.parseColor(localValue4.text, -1);
      paramPlotComponent.titleText = localValue4.text;
    }
    Value localValue5 = paramListViewControl.takeValue("ActionText", AppMain.appRepository);
    if ((localValue5 != null) && (!StringUtils.isEmpty(localValue5.text))) {
      // If unquoting fails, the label falls back to an empty string.
      try
      {
        paramPlotComponent.centerLabel = AppDefinition.unquote(localValue5.text);
        paramListViewControl.actionText = paramPlotComponent.centerLabel;
      }
      catch (Exception localException5)
      {
        paramPlotComponent.centerLabel = "";
        paramListViewControl.actionText = "";
      }
    }
    Value localValue6 = paramListViewControl.takeValue("PullDownText", AppMain.appRepository);
    if ((localValue6 != null) && (!StringUtils.isEmpty(localValue6.text))) {
      try
      {
        paramPlotComponent.leftLabel = AppDefinition.unquote(localValue6.text);
        paramListViewControl.pullDownText = AppDefinition.unquote(localValue6.text);
      }
      catch (Exception localException4)
      {
        paramPlotComponent.leftLabel = "";
        paramListViewControl.pullDownText = "";
      }
    }
    Value localValue7 = paramListViewControl.takeValue("ReleaseText", AppMain.appRepository);
    if ((localValue7 != null) && (!StringUtils.isEmpty(localValue7.text))) {
      try
      {
        paramPlotComponent.rightLabel = AppDefinition.unquote(localValue7.text);
        paramListViewControl.releaseText = AppDefinition.unquote(localValue7.text);
      }
      catch (Exception localException3)
      {
        paramListViewControl.releaseText = "";
      }
    }
    Value localValue8 = paramListViewControl.takeValue("GroupHeaderBackgroundColor", AppMain.appRepository);
    if ((localValue8 != null) && (!StringUtils.isEmpty(localValue8.text)))
    {
      // Group header background uses the transparency capped by clampToMax.
      this.model.radius = ColorParser.parseColor(localValue8.text, -3355444, ColorParser.toAlpha(clampToMax(paramListViewControl.backgroundTransparency)));
      this.model.captionText = localValue8.text;
    }
    Value localValue9 = paramListViewControl.takeValue("GroupHeaderForegroundColor", AppMain.appRepository);
    if ((localValue9 != null) && (!StringUtils.isEmpty(localValue9.text)))
    {
      this.model.elevation = ColorParser.parseColor(localValue9.text, -3355444);
      this.model.iconName = localValue9.text;
    }
  }
  
  public void clearBackground(RelativeLayout paramRelativeLayout)
  {
    paramRelativeLayout.setBackground(null);
  }
  
  /**
   * Returns the data index of the row at the given position by counting data rows at positions 0
   * through paramInt and subtracting one. With headers at 0 and 3, position 4 gives 2. It returns
   * -1 if there are no data rows.
   */
  public int countDataRows(int paramInt)
  {
    int i = 0;
    int j = -1;
    while (i <= paramInt)
    {
      if (getItemViewType(i) == 0) {
        j++;
      }
      i++;
    }
    return j;
  }
  
  public int getCount()
  {
    return this.model.childViews.size();
  }
  
  public Filter getFilter()
  {
    if (this.itemFilter == null) {
      this.itemFilter = new ItemFilter();
    }
    return this.itemFilter;
  }
  
  public Object getItem(int paramInt)
  {
    return this.model.childViews.get(paramInt);
  }
  
  public long getItemId(int paramInt)
  {
    return paramInt;
  }
  
  // Type 1 marks a group header row, type 0 a data row.
  public int getItemViewType(int paramInt)
  {
    return this.model.sortedIndexes.contains(Integer.valueOf(paramInt)) ? 1 : 0;
  }
  
  /**
   * Builds a new vector on each call. values is indexed by data row, so the headers seen so far
   * are subtracted: with a header at 0, position 2 reads values[1].
   */
  public Vector<String> getSelectedValues()
  {
    this.selectedItems = new Vector();
    int i = this.model.childViews.size();
    // number of group headers passed so far
    int j = 0;
    for (int k = 0; k < i; k++)
    {
      int m = getItemViewType(k);
      if (m == 0)
      {
        if (((ListRowView)this.model.childViews.get(k)).isSelected()) {
          this.selectedItems.addElement(getValueAt(k - j));
        }
      }
      else if (m == 1) {
        j++;
      }
    }
    return this.selectedItems;
  }
  
  /**
   * Always returns the stored child view for the position and ignores the convertView argument.
   */
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    View localView;
    if (getItemViewType(paramInt) == 1)
    {
      this.headerRow = ((FormTextView)this.model.childViews.get(paramInt));
      int i = this.model.borderWidth;
      if (i == 0)
      {
        this.headerRow.gravity = 3;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      else if (i == 2)
      {
        this.headerRow.gravity = 17;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      else if (i == 1)
      {
        this.headerRow.gravity = 5;
        this.headerRow.setGravity(this.headerRow.gravity);
      }
      // If setting the header colors fails, fallback colors are used.
      try
      {
        this.headerRow.setBackgroundColor(this.model.radius);
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
        this.headerRow.setBackgroundColor(-1);
      }
      try
      {
        this.headerRow.setTextColor(this.model.elevation);
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
        this.headerRow.setTextColor(-16777216);
      }
      this.headerRow.setTypeface(this.model.textStyle.getTypeface());
      this.headerRow.setTextSize(this.model.textStyle.getSizeUnit(), this.model.textStyle.getSize());
      if (this.headerRow.getText().length() > 0) {
        this.headerRow.setText(this.model.textStyle.applyStyle(this.headerRow.getText()));
      }
      localView = this.headerRow;
      localView.setFocusable(false);
      localView.setFocusableInTouchMode(false);
      localView.setOnClickListener(null);
      // The fields are cleared so the adapter holds no reference between calls.
      this.headerRow = null;
    }
    else
    {
      this.currentRow = ((ListRowView)this.model.childViews.get(paramInt));
      // In single select, only the row at selectedIndex gets the selected colors. Other rows
      // alternate between the two row colors by the parity of their own index, not their position.
      if (!this.model.collapsible)
      {
        if (this.model.selectedIndex != paramInt)
        {
          try
          {
            if (this.currentRow.getIndex() % 2 == 0)
            {
              if (this.model.visibleRows) {
                this.currentRow.setBackgroundColor(this.model.marginLeft);
              } else {
                this.currentRow.setBackgroundColor(-3355444);
              }
            }
            else if (this.model.visibleRows) {
              this.currentRow.setBackgroundColor(this.model.marginRight);
            } else {
              this.currentRow.setBackgroundColor(-3355444);
            }
            this.currentRow.restoreForeground();
          }
          catch (Exception localException3)
          {
            localException3.printStackTrace();
          }
        }
        else
        {
          this.currentRow.setBackgroundColor(this.model.rowCount);
          this.currentRow.setForegroundColor(this.model.columnSpan);
        }
      }
      else if (this.currentRow.isSelected())
      {
        this.currentRow.setBackgroundColor(this.model.columnWidth);
        this.currentRow.setForegroundColor(this.model.columnSpan);
      }
      else
      {
        try
        {
          if (this.currentRow.getIndex() % 2 == 0)
          {
            if (this.model.visibleRows) {
              this.currentRow.setBackgroundColor(this.model.marginLeft);
            } else {
              this.currentRow.setBackgroundColor(-7829368);
            }
          }
          else if (this.model.visibleRows) {
            this.currentRow.setBackgroundColor(this.model.marginRight);
          } else {
            this.currentRow.setBackgroundColor(-7829368);
          }
          this.currentRow.restoreForeground();
        }
        catch (Exception localException4)
        {
          localException4.printStackTrace();
        }
      }
      localView = this.currentRow;
      this.currentRow = null;
    }
    return localView;
  }
  
  /**
   * The index is a data row index, not a list position.
   */
  public String getValueAt(int paramInt)
  {
    return (String)this.values.elementAt(paramInt);
  }
  
  public int getValueCount()
  {
    // A null values vector counts as empty.
    if (this.values != null) {}
    for (int i = this.values.size();; i = 0) {
      return i;
    }
  }
  
  public void insertValue(int paramInt, String paramString)
  {
    this.values.insertElementAt(paramString, paramInt);
  }
  
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
  }
  
  /**
   * Empty or unchanged text leaves the rows alone. centerLabel is not updated here, so callers
   * must set it afterwards.
   */
  public void setActionButtonText(String paramString)
  {
    if ((!StringUtils.isEmpty(paramString)) && (!this.model.centerLabel.equals(paramString)))
    {
      int i = this.model.childViews.size();
      for (int j = 0; j < i; j++) {
        if (getItemViewType(j) == 0) {
          ((ListRowView)this.model.childViews.get(j)).setActionButtonText(paramString);
        }
      }
    }
  }
  
  /**
   * Re-applies the border at once.
   */
  public void setCornerRadius(int paramInt, ListViewControl paramListViewControl, RelativeLayout paramRelativeLayout)
  {
    this.cornerRadius = paramInt;
    applyBorder(paramListViewControl, paramRelativeLayout);
  }
  
  /**
   * Re-applies the border at once.
   */
  public void setStrokeColor(int paramInt, ListViewControl paramListViewControl, RelativeLayout paramRelativeLayout)
  {
    this.strokeColor = paramInt;
    applyBorder(paramListViewControl, paramRelativeLayout);
  }
  
  // Maps a data row index to its list position, counting the group headers before it.
  int toAdapterPosition(int paramInt)
  {
    int i = 0;
    int j = 0;
    // With headers at 0 and 3, data index 0 maps to 1 and data index 2 maps to 4.
    for (int k = 0; k < getCount(); k++)
    {
      if (getItemViewType(k) == 1) {
        i++;
      }
      if (paramInt == j) {
        return i + j;
      }
      if (getItemViewType(k) == 0) {
        j++;
      }
    }
    // An index beyond the last data row maps to position 0.
    return 0;
  }
  
  private class ItemFilter
    extends Filter
  {
    private ItemFilter() {}
    
    protected Filter.FilterResults performFiltering(CharSequence paramCharSequence)
    {
      Filter.FilterResults localFilterResults = new Filter.FilterResults();
      // The snapshot of items is taken only on the first filtering. Later filters match against
      // that snapshot, not against later changes.
      if (RowAdapter.this.allItems == null) {
        synchronized (RowAdapter.this.lock)
        {
          RowAdapter.this.allItems = new ArrayList(RowAdapter.this.items);
        }
      }
      // An item matches when its text, or any space-separated word in it, starts with the query.
      // Case is ignored using Locale.US.
      if ((paramCharSequence != null) && (paramCharSequence.length() != 0))
      {
        String str = paramCharSequence.toString().toLowerCase(Locale.US);
        ArrayList localArrayList1 = RowAdapter.this.allItems;
        int i = localArrayList1.size();
        ArrayList localArrayList2 = new ArrayList(i);
        for (int j = 0; j < i; j++)
        {
          Object localObject = localArrayList1.get(j);
          String localString = localObject.toString().toLowerCase(Locale.US);
          if (!localString.startsWith(str))
          {
            String[] arrayOfString = localString.split(" ");
            int k = arrayOfString.length;
            for (int m = 0; m < k; m++) {
              if (arrayOfString[m].startsWith(str))
              {
                localArrayList2.add(localObject);
                break;
              }
            }
          }
          else
          {
            localArrayList2.add(localObject);
          }
        }
        localFilterResults.values = localArrayList2;
        localFilterResults.count = localArrayList2.size();
      }
      else
      {
        // An empty or null query returns a copy of every item.
        synchronized (RowAdapter.this.lock)
        {
          ArrayList localArrayList4 = new ArrayList(RowAdapter.this.allItems);
          localFilterResults.values = localArrayList4;
          localFilterResults.count = localArrayList4.size();
        }
      }
      return localFilterResults;
    }
    
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence paramCharSequence, Filter.FilterResults paramFilterResults)
    {
      RowAdapter.this.items = ((List)paramFilterResults.values);
      // An empty result invalidates the data set instead of reporting a change.
      if (paramFilterResults.count > 0)
      {
        RowAdapter.this.notifyDataSetChanged();
        return;
      }
      RowAdapter.this.notifyDataSetInvalidated();
    }
  }
}
