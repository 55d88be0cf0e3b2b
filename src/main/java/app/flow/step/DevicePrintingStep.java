/*
 * Prints a document from the device as one flow step. load reads the step's key:value lines into
 * formula source text, connector labels and raw parameter pairs; render parses those sources into
 * formulas and collects validation errors; execute evaluates the formulas and passes the results
 * to the session's printDocument. The formulas execute uses are assigned only in render, so render
 * has to run on a loaded step before execute. The print result code then decides which connector
 * label is stored in session.clientState.token as the next item, and when metrics are on, the
 * execution time and printed byte count are logged and recorded.
 */
package app.flow.step;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

public final class DevicePrintingStep extends FlowItem {
   /**
    * Parsed from fileNameSource in render; when it is null, execute prints with an empty file
    * name.
    */
   private FormulaParser fileNameFormula;
   private String fileNameSource;
   /**
    * Parsed from copyCountSource in render; execute truncates its numeric result to an int copy
    * count.
    */
   private FormulaParser copyCountFormula;
   private String copyCountSource;
   /**
    * Maps each parameter-name formula to its value formula; render clears and rebuilds it from
    * paramValues, so it always reflects the last render.
    */
   private Map<FormulaParser, FormulaParser> paramFormulas = new HashMap<>();
   /**
    * Raw parameter name and value formula text, keyed by name and filled by load and validate; a
    * repeated name replaces the earlier value.
    */
   private Map<String, String> paramValues = new HashMap<>();
   private StringPair nextConnector;
   private StringPair errorConnector;
   private StringPair unsupportedConnector;

   public DevicePrintingStep(String itemId, String itemName) {
      super(itemId, itemName);
   }

   @Override
   public boolean execute(ClientSession session, AppDefinition def) {
      boolean metricsEnabled = this.shouldLogMetric(def);
      // The stopwatch is created in every case, but it is only read in the finally block when
      // metrics are enabled.
      Stopwatch timer = new Stopwatch(metricsEnabled);
      IntHolder bytesPrinted = new IntHolder();
      long binarySize = 0L;

      try {
         // One holder is shared by every formula, so each result must be read from page.page
         // before the next calculate call overwrites it.
         PageHolder page = new PageHolder();
         String fileName;
         if (this.fileNameFormula == null) {
            fileName = "";
         } else {
            if (this.fileNameFormula.calculate(session, page) != 0) {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaFormatFileName")));
               return false;
            }

            fileName = page.page.text;
         }

         if (this.copyCountFormula.calculate(session, page) != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaCopyCount")));
            return false;
         }

         // The number is cast to int, so a result of 2.9 gives 2 copies.
         int copyCount = (int)page.page.number;
         Map<String, String> params = new HashMap<>();

         // HashMap iteration order is unspecified, so parameters are evaluated in no fixed order;
         // if two name formulas give the same text, only the value put last is kept.
         for (Map.Entry<FormulaParser, FormulaParser> e : this.paramFormulas.entrySet()) {
            if (e.getKey().calculate(session, page) != 0) {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaPrintParamValue")));
               return false;
            }

            // The name is copied out before the value formula runs, because both formulas write
            // into the same page holder.
            String key = page.page.text;
            if (e.getValue().calculate(session, page) != 0) {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaPrintParamValue")));
               return false;
            }

            params.put(key, page.page.text);
         }

         // printDocument fills bytesPrinted, which is then reported in metrics; if an earlier
         // formula fails, binarySize stays 0.
         int rc = session.printDocument(params, fileName, copyCount, bytesPrinted);
         binarySize = bytesPrinted.value;
         // 0 continues with the next connector, 2 with the error one, any other code with the unsupported one
         if (rc == 0) {
            session.clientState.token = this.getNextText();
         } else if (rc == 2) {
            session.clientState.token = this.getErrorText();
         } else {
            session.clientState.token = this.getUnsupportedText();
         }

         // Every print result code returns true; non-zero codes change the route through the
         // connectors instead of ending execution.
         return true;
      } finally {
         // The finally block runs on every exit, including the early false returns, so a failed
         // formula still records a metric with its elapsed time.
         if (metricsEnabled) {
            long execTime = timer.elapsedMillis();
            String name = AppDefinition.unquote(this.getName());
            Log.d("DevicePrinting", "Exec time is " + execTime + " Binary size is " + binarySize);
            Metrics.writeAppItemRecord(ActionType.DevicePrinting, name, String.valueOf(binarySize), null, String.valueOf(execTime), null);
         }

      }
   }

   @Override
   public boolean validate(ClientSession session, ArrayList<String> lines) {
      // Accepts exactly two lines, "pn:<name>" then "pv:<value>". Each line is split at its first
      // ':' only, so a name or value may itself hold colons.
      if (lines.size() != 2) {
         return false;
      } else {
         // Example: the lines pn:"x" and pv:"y" split into "pn" and "\"x\"" and into "pv" and
         // "\"y\"", and the unquoted pair x to y is added to paramValues for the next render.
         String[] pn = lines.get(0).split(String.valueOf(':'), 2);
         String[] pv = lines.get(1).split(String.valueOf(':'), 2);
         if (pn[0].equals("pn") && pv[0].equals("pv")) {
            this.paramValues.put(AppDefinition.unquote(pn[1]), AppDefinition.unquote(pv[1]));
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Each connector getter returns an empty string when that connector was never loaded, and
    * execute stores that string as the token.
    */
   public String getNextText() {
      return this.nextConnector == null ? "" : this.nextConnector.label;
   }

   public String getErrorText() {
      return this.errorConnector == null ? "" : this.errorConnector.label;
   }

   public String getUnsupportedText() {
      return this.unsupportedConnector == null ? "" : this.unsupportedConnector.label;
   }

   @Override
   public String render(AppDefinition def, String context, String location, int subroutine) {
      StringBuilder sb = new StringBuilder();
      ItemHolder item = new ItemHolder();
      IntHolder errorPos = new IntHolder();
      IntHolder errorLen = new IntHolder();
      // Clearing first stops parameters from an earlier render from surviving after paramValues
      // has changed.
      this.paramFormulas.clear();
      if (StringUtils.isEmpty(this.fileNameSource)) {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_FormatFileNotDefined"));
      } else {
         // The file name source must parse and yield text; each failure adds a validation line to
         // sb, and render continues with the next check.
         if (FormulaParser.parseCore(def, this.fileNameSource, null, item, errorPos, errorLen) != 0) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaFormatFileName"));
         } else if (item.item.getResultType() != Value.TEXT) {
            String[] pl = new String[]{Messages.getMessage("FormulaFormatFileName"), Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), pl));
         }

         this.fileNameFormula = item.item;
      }

      if (StringUtils.isEmpty(this.copyCountSource)) {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_CopyCountNotDefined"));
      } else {
         // The copy count source must parse and yield a number.
         if (FormulaParser.parseCore(def, this.copyCountSource, null, item, errorPos, errorLen) != 0) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaCopyCount"));
         } else if (item.item.getResultType() != Value.NUMBER) {
            String[] pl = new String[]{Messages.getMessage("FormulaCopyCount"), Messages.getMessage("TypeNumber")};
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), pl));
         }

         this.copyCountFormula = item.item;
      }

      for (Map.Entry<String, String> e : this.paramValues.entrySet()) {
         // Both the name text and the value text are parsed as formulas that must yield text;
         // errors are collected rather than returned early.
         if (FormulaParser.parseCore(def, e.getKey().toString(), null, item, errorPos, errorLen) != 0) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaPrintParamValue"));
         } else if (item.item.getResultType() != Value.TEXT) {
            String[] pl = new String[]{Messages.getMessage("FormulaPrintParamValue"), Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), pl));
         }

         FormulaParser k = item.item;
         if (FormulaParser.parseCore(def, e.getValue().toString(), null, item, errorPos, errorLen) != 0) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaPrintParamValue"));
         } else if (item.item.getResultType() != Value.TEXT) {
            String[] pl = new String[]{Messages.getMessage("FormulaPrintParamValue"), Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), pl));
         }

         FormulaParser v = item.item;
         this.paramFormulas.put(k, v);
      }

      AppDefinition.validateItemReference(def, sb, context, location, this.getTypeName(), this.getName(), this.getNextText(), Messages.getMessage("NextItem_Next"), subroutine);
      AppDefinition.validateItemReference(def, sb, context, location, this.getTypeName(), this.getName(), this.getErrorText(), Messages.getMessage("NextItem_Err"), subroutine);
      // The next and error references are always checked, but the unsupported connector is checked
      // only when a label was loaded, so it may be left out.
      if (!StringUtils.isEmpty(this.getUnsupportedText())) {
         AppDefinition.validateItemReference(def, sb, context, location, this.getTypeName(), this.getName(), this.getUnsupportedText(), Messages.getMessage("NextItem_Unsupported"), subroutine);
      }

      // An empty string means no validation errors were found.
      return sb.toString();
   }

   @Override
   public boolean load(ClientSession session, ArrayList<String> lines) {
      String paramName = null;
      for(int i = 0; i < lines.size(); ++i) {
         String line = lines.get(i);
         // 58 is ':'. Lines with no colon, with the colon first (empty key) or with the colon last
         // (empty value) are skipped. Keys compare case-insensitively, so "Next:x" and "next:x"
         // both set the next connector, and unknown keys are ignored.
         int idx = line.indexOf(58);
         if (idx >= 1 && idx != line.length() - 1) {
            String key = line.substring(0, idx).toLowerCase();
            String val = line.substring(idx + 1);
            if (key.equals("next")) {
               this.nextConnector = FlowItem.parseConnector(val, "NextConnector");
            } else if (key.equals("errnext")) {
               this.errorConnector = FlowItem.parseConnector(val, "OnErrorConnector");
            } else if (key.equals("unsup")) {
               this.unsupportedConnector = FlowItem.parseConnector(val, "UnsupportedConnector");
            } else if (key.equals("pf")) {
               // Formula sources are only unquoted here; they are parsed later, in render.
               this.fileNameSource = AppDefinition.unquote(val);
            } else if (key.equals("nc")) {
               this.copyCountSource = AppDefinition.unquote(val);
            } else if (key.equals("pn")) {
               // The name stays in use for each following pv line until another pn line replaces
               // it.
               paramName = val;
            } else if (key.equals("pv")) {
               this.paramValues.put(AppDefinition.unquote(paramName == null ? key : paramName), AppDefinition.unquote(val));
            } else if (key.equals("met")) {
               this.metricsEnabled = AppDefinition.parseYesNo(val, true);
            }
         }
      }

      // load always returns true; bad or unknown lines are simply dropped.
      return true;
   }

   @Override
   public String getTypeName() {
      return "DevicePrinting";
   }

   @Override
   public String getDetail() {
      return "";
   }
}
