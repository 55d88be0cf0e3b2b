/*
 * Writes a captured signature to a PNG file. execute gets the signature in one of two ways. If the
 * source names a flow item, it takes that item's stored result from session.clientState.results;
 * otherwise it converts the matching form control. It then evaluates the optional directory
 * formula to a path relative to local storage and passes both to writeImage before moving the
 * token to the next connector. Only render fills this.formula, so render must have run before
 * execute uses a directory. When metrics are on, timing and file size are recorded in a finally
 * block.
 */
package app.flow.step;

import android.graphics.Bitmap;
import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import app.device.ActionType;
import app.form.controls.SignatureEntry;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.LoginInfo;
import app.cache.list.StorageLocation;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.LongHolder;
import app.util.PageHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.scanner.BarcodeBitmapRenderer;
import app.scanner.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class WriteSignatureItem
  extends FlowItem
{
  private StringPair next;
  /**
   * Directory formula text, already unquoted by load; null or empty means the file goes directly
   * in the local root.
   */
  private String directory = null;
  /**
   * Handle of the signature source, either a flow item or a form control.
   */
  private String source = null;
  /**
   * Filled by render's parse, and execute calculates it only when a directory is set.
   */
  private ItemHolder formula = new ItemHolder();
  
  public WriteSignatureItem(String itemId, String itemName)
  {
    super(itemId, itemName);
  }
  
  private String getNextName()
  {
    StringPair connector = this.next;
    return connector == null ? "" : connector.label;
  }
  
  @Override
  public boolean execute(ClientSession session, AppDefinition definition)
  {
    // Whether metrics are recorded is decided once, so the finally block matches the stopwatch
    // setting.
    boolean logMetric = shouldLogMetric(definition);
    Stopwatch stopwatch = new Stopwatch(logMetric);
    long binarySize = 0L;
    try
    {
      LoginInfo signature;
      // A source that is not a flow item is looked up as a control on definition.form, and each
      // failure along the way reports the same "SigSourceEmpty" message.
      if (definition.items.findByHandle(this.source) == null)
      {
        if (definition.form == null)
        {
          session.addErrorLine(Messages.lookup(0, "SigSourceEmpty"));
          return false;
        }
        ItemBase control = definition.form.findControl(this.source);
        if (control == null)
        {
          session.addErrorLine(Messages.lookup(0, "SigSourceEmpty"));
          return false;
        }
        // The cast assumes the control is a SignatureEntry, which render checks.
        signature = ((SignatureEntry)control).toSignature(session);
        if (signature == null)
        {
          session.addErrorLine(Messages.lookup(0, "SigSourceEmpty"));
          return false;
        }
      }
      else
      {
        // A flow-item source needs a result already stored under its handle, so its capture must
        // have run before this step.
        if (!session.clientState.results.containsKey(this.source))
        {
          session.addErrorLine(Messages.lookup(0, "SigSourceEmpty"));
          return false;
        }
        signature = session.clientState.results.get(this.source);
      }
      String path = "";
      if (!StringUtils.isEmpty(this.directory))
      {
        PageHolder result = new PageHolder();
        if (this.formula.item.calculate(session, result) != 0)
        {
          session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), Messages.lookup(0, "FormulaPathName")));
          return false;
        }
        String text = result.page.text;
        // A path that starts with FileStorage.localFilesPath has that text removed, so both
        // absolute and relative formula results resolve under the local root.
        path = text.startsWith(FileStorage.localFilesPath) ? text.replace(FileStorage.localFilesPath, "") : text;
      }
      LongHolder size = new LongHolder();
      if (!writeImage(session, signature, path, size)) {
        return false;
      }
      Log.d("WriteSignatureFile", "OK");
      // binarySize stays 0 on failure exits, so the finally block reports 0 for them.
      if (logMetric) {
        binarySize = size.value;
      }
      session.clientState.token = getNextName();
      return true;
    }
    finally
    {
      // timing and size are reported on every exit when metrics are enabled
      if (logMetric)
      {
        long elapsed = stopwatch.elapsedMillis();
        Log.d("WriteSignatureFile", "Exec time is " + elapsed + " Binary size is " + binarySize);
        Metrics.writeAppItemRecord(ActionType.WriteSignatureFile, "WriteSignatureFile", String.valueOf(binarySize), null, String.valueOf(elapsed), null);
      }
    }
  }
  
  @Override
  public String getDetail()
  {
    // Shows null source or directory as empty, giving for example "Source[sig1]; Path[]".
    Object[] args = new Object[2];
    String sourceName = this.source;
    args[0] = sourceName == null ? "" : sourceName;
    String directoryFormula = this.directory;
    args[1] = directoryFormula != null ? directoryFormula : "";
    return String.format("Source[%s]; Path[%s]", args);
  }
  
  @Override
  public String getTypeName()
  {
    return "WriteSignatureFile";
  }
  
  /**
   * Reads "key:value" lines with case-insensitive keys and skips lines that have an empty key or
   * value. "met" switches metrics on or off; the second argument, true, is what parseYesNo
   * receives as its default.
   */
  @Override
  public boolean load(ClientSession session, ArrayList<String> lines)
  {
    int i = 0;
    try
    {
      while (i < lines.size())
      {
        String line = lines.get(i);
        int colon = line.indexOf(':');
        if ((colon >= 1) && (colon != line.length() - 1))
        {
          String key = line.substring(0, colon).toLowerCase();
          String value = line.substring(colon + 1);
          if (key.equals("src")) {
            this.source = value;
          } else if (key.equals("dir")) {
            this.directory = AppDefinition.unquote(value);
          } else if (key.equals("next")) {
            this.next = FlowItem.parseConnector(value, "NextConnector");
          } else if (key.equals("met")) {
            this.metricsEnabled = AppDefinition.parseYesNo(value, true);
          }
        }
        i += 1;
      }
      return true;
    }
    catch (Exception e)
    {
      session.addErrorLine(e.getMessage());
      String[] args = { getTypeName(), getLabel() };
      session.addErrorLine(StringUtils.format(Messages.lookup(0, "LoadingItem2Param"), args));
    }
    return false;
  }
  
  @Override
  public String render(AppDefinition definition, String context, String location, int subroutine)
  {
    StringBuilder builder = new StringBuilder();
    // Checks the source in three ways: it must be set; a flow item must be a SignatureTarget; and
    // otherwise the first FormItem in definition.items must have a SignatureEntry control with
    // that name.
    if (StringUtils.isEmpty(this.source))
    {
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_NoTarget"));
    }
    else
    {
      FlowItem item = definition.items.findByHandle(this.source);
      if (item == null)
      {
        FormItem form = null;
        for (FlowItem candidate : definition.items) {
          if (candidate instanceof FormItem)
          {
            form = (FormItem)candidate;
            break;
          }
        }
        if (form == null)
        {
          AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_NoTarget"));
        }
        else
        {
          ItemBase control = form.findControl(this.source);
          if (control == null)
          {
            AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_NoTarget"));
          }
          else if (!(control instanceof SignatureEntry))
          {
            String[] args = { this.source, "FCSignatureEntry", "SignatureCapture" };
            AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_ItemNotTwoItems"), args));
          }
        }
      }
      else if (!(item instanceof SignatureTarget))
      {
        String[] args = { this.source, "FCSignatureEntry", "SignatureCapture" };
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_ItemNotTwoItems"), args));
      }
    }
    IntHolder errorStart = new IntHolder();
    IntHolder errorEnd = new IntHolder();
    // With no directory, the empty-string literal is still parsed, so this.formula.item is always
    // assigned by render.
    if (StringUtils.isEmpty(this.directory))
    {
      FormulaParser.parseCore(definition, "\"\"", null, this.formula, errorStart, errorEnd);
    }
    else
    {
      int result = FormulaParser.parseCore(definition, this.directory, null, this.formula, errorStart, errorEnd);
      if (result != 0)
      {
        AppDefinition.appendFormulaError(builder, context, location, getTypeName(), getName(), Messages.get("FormulaPathName"), result, this.directory, errorStart.value, errorEnd.value);
      }
      else if (this.formula.item.getResultType() != Value.TEXT)
      {
        String[] args = { Messages.get("FormulaFileName"), Messages.get("TypeString") };
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args));
      }
    }
    AppDefinition.validateItemReference(definition, builder, context, location, getTypeName(), getName(), getNextName(), Messages.get("NextItem_Next"), subroutine);
    return builder.toString();
  }
  
  /**
   * Writes the signature as a PNG under the local root plus subdirectory and reports the file
   * length through size. It returns false only when an exception occurs.
   */
  private boolean writeImage(ClientSession session, LoginInfo signature, String subdirectory, LongHolder size)
  {
    size.value = 0L;
    AppMain.context.getFilesDir();
    FileOutputStream stream = null;
    try
    {
      // the first field holds the image size as "WIDTHxHEIGHT"
      String[] parts = StringUtils.splitByChar(signature.companyCode, ';');
      int width = 0;
      int height = 0;
      // The first field of companyCode holds the size; for example, "300x120" gives width 300 and
      // height 120.
      if (parts[0].length() > 0)
      {
        String[] dimensions = new String[2];
        if (StringUtils.splitIntoArray(parts[0], 'x', dimensions) == 2)
        {
          try
          {
            width = Integer.valueOf(dimensions[0]);
            height = Integer.valueOf(dimensions[1]);
          }
          catch (Exception e)
          {
            // A size that cannot be parsed sets height to 0, so no bitmap is drawn.
            height = 0;
          }
        }
      }
      // With no usable size, no file is written, yet the method returns true with size 0.
      if (height > 0 && width > 0)
      {
        double density = AppMain.getDisplayMetrics().density;
        Bitmap bitmap = BarcodeBitmapRenderer.renderBitmap(parts, signature.password, signature.userName, -1, -16777216, true, density);
        String root = FileStorage.getLocationDir(StorageLocation.LOCAL, session);
        File folder = new File(StringUtils.joinPath(root, subdirectory));
        // Missing folders are created, and a plain file with the same name is passed to mkdirs.
        if (!folder.exists() || !folder.isDirectory()) {
          folder.mkdirs();
        }
        // The extension is added to the signature object itself, so "sig1" becomes "sig1.png" for
        // the caller too.
        if (!signature.instanceCode.endsWith(".png")) {
          signature.instanceCode = signature.instanceCode + ".png";
        }
        File file = new File(StringUtils.joinPath(folder.getAbsolutePath(), signature.instanceCode));
        stream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.flush();
        size.value = file.length();
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      // The stream is closed on every path, and an error while closing is only printed.
      if (stream != null) {
        try
        {
          stream.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public boolean validate(ClientSession session, ArrayList<String> lines)
  {
    // Accepts any lines without reading them; all settings come from load.
    return true;
  }
}
