/*
 * Sets a status prefix on the current record of a named record set and writes the record back.
 * load reads the data source id, status text and next connector from key:value lines. render
 * checks that the id names a download command, query source or table item and, after a dot, a
 * field path on its columns. execute finds the open record set, works out a single status
 * character, applies it with setPrefix and updateRecord, and stores the next connector label as
 * the session token. Any failure adds an error line and returns false, and when metrics are
 * enabled they are recorded on every exit.
 */
package app.flow.step;

import android.util.Log;

import java.util.ArrayList;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

public final class RecordMarkStep extends FlowItem {
   /**
    * A record set handle, optionally followed by a dot and a field path, such as "orders.lines".
    */
   private String dataSourceId;
   private StringPair nextConnector;
   /**
    * Either one literal character or formula text whose result must be a single character.
    */
   private String statusChar;

   public RecordMarkStep(String itemId, String itemName) {
      super(itemId, itemName);
   }

   @Override
   public String render(AppDefinition def, String context, String location, int subroutine) {
      StringBuilder sb = new StringBuilder();
      if (!StringUtils.isEmpty(this.dataSourceId)) {
         ColumnSet cols = null;
         // 46 is '.'. For "orders.lines" the handle is "orders" and "lines" is checked as a field
         // path, while an id with no dot is only looked up as a handle.
         int dotIdx = this.dataSourceId.indexOf(46);
         String recordSetName = dotIdx == -1 ? this.dataSourceId : this.dataSourceId.substring(0, dotIdx);
         FlowItem it = def.items.findByHandle(recordSetName);
         if (it == null) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_DataSourceUnrecognized"));
         } else if (it instanceof DownloadCommand) {
            cols = ((DownloadCommand)it).columns;
         } else if (it instanceof QuerySource) {
            cols = ((QuerySource)it).columns;
         } else if (it instanceof TableItem) {
            cols = ((TableItem)it).fieldList;
         } else {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_DataSourceNotDataSource"));
         }

         if (cols != null && dotIdx > -1) {
            StateHolder s = new StateHolder();
            if (!cols.resolveFieldPath(this.dataSourceId.substring(dotIdx + 1), s)) {
               AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_DataSourceUnrecognized"));
            }

            // A path that resolves to a field whose type is not 3 is reported as not being a data
            // source.
            if (s.state != null && s.state.type != 3) {
               AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_DataSourceNotDataSource"));
            }
         }
      } else {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_DataSourceNotDefined"));
      }

      // The status text is checked even when the data source check failed, so one render can list
      // several errors.
      AppDefinition.checkStatusChar(def, sb, context, location, this.getTypeName(), this.getName(), this.statusChar, Messages.getMessage("FormulaStatusCharacter"), false);
      AppDefinition.validateItemReference(def, sb, context, location, this.getTypeName(), this.getName(), this.getNextText(), Messages.getMessage("NextItem_Next"), subroutine);
      return sb.toString();
   }

   private String getNextText() {
      return this.nextConnector == null ? "" : this.nextConnector.label;
   }

   @Override
   public String getDetail() {
      return String.format("Source ID [%s];Record Status [%s];", this.dataSourceId, this.statusChar);
   }

   @Override
   public boolean load(ClientSession session, ArrayList<String> lines) {
      for(int i = 0; i < lines.size(); ++i) {
         String line = lines.get(i);
         // 58 is ':'. As in the other steps, a line needs a non-empty key and value, keys are
         // lower-cased and unknown keys are ignored; unlike st, the ds value is stored without
         // unquoting.
         int idx = line.indexOf(58);
         if (idx >= 1 && idx != line.length() - 1) {
            String key = line.substring(0, idx).toLowerCase();
            String val = line.substring(idx + 1);
            if (key.equals("ds")) {
               this.dataSourceId = val;
            } else if (key.equals("st")) {
               this.statusChar = AppDefinition.unquote(val);
            } else if (key.equals("next")) {
               this.nextConnector = FlowItem.parseConnector(val, "NextConnector");
            } else if (key.equals("met")) {
               this.metricsEnabled = AppDefinition.parseYesNo(val, true);
            }
         }
      }

      return true;
   }

   @Override
   public boolean execute(ClientSession session, AppDefinition def) {
      boolean metricsEnabled = this.shouldLogMetric(def);
      Stopwatch timer = new Stopwatch(metricsEnabled);

      try {
         ObjectHolder rsHolder = new ObjectHolder();
         StringHolder recSetPath = new StringHolder();
         // The lookup also returns any path text it could not match to a record set, and a
         // non-empty leftover is rejected as an invalid record set, so only a whole record set can
         // be marked.
         RecordSet recordInstance = RecordSet.lookupRecordSet(session, this.dataSourceId, rsHolder, recSetPath);
         if (recordInstance == null) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "InvalidRecSet"), this.dataSourceId));
            return false;
         }

         if (!StringUtils.isEmpty(recSetPath.value)) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "InvalidRecSet"), this.dataSourceId));
            return false;
         }

         // Marking requires an open record set with at least one record.
         if (!recordInstance.isOpen()) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "NoCurrentRecordToUpdate"), this.dataSourceId));
            return false;
         }

         if (recordInstance.recordCount < 1L) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "NoCurrentRecordToUpdate"), this.dataSourceId));
            return false;
         }

         ItemHolder formulaHolder = new ItemHolder();
         String statusText;
         // A one-character status is used as it is, without formula parsing; any longer text is
         // treated as a formula.
         if (this.statusChar.length() == 1) {
            statusText = this.statusChar;
         } else {
            // the parsed status formula is cached per step in the current entry
            String cacheKey = this.getLabel() + "+s*";
            // The parsed formula is stored under the step label plus "+s*", so later runs of the
            // same step reuse it instead of parsing it again.
            if (!session.clientState.passwordErrors.containsKey(cacheKey)) {
               FormulaParser.parseAndReport(session, def, this.statusChar, null, formulaHolder);
               session.clientState.passwordErrors.put(cacheKey, formulaHolder.item);
            } else {
               formulaHolder.item = session.clientState.passwordErrors.get(cacheKey);
            }

            if (formulaHolder.item.calculate(session) != 0) {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaStatusCharacter")));
               return false;
            }

            // The result must be exactly one character and must not be '*'; for example, "AB"
            // fails this length check and "*" fails the next check.
            if (formulaHolder.item.getText().length() != 1) {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "ValidErr_StatusCharBadData"), Messages.getMessage(0, "FormulaStatusCharacter")));
               return false;
            }

            if (formulaHolder.item.getText().charAt(0) == '*') {
               session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "ValidErr_StatusCharAllStatus"), Messages.getMessage(0, "FormulaStatusCharacter")));
               return false;
            }

            statusText = formulaHolder.item.getText();
         }

         // setPrefix sets the prefix and updateRecord writes it; if the update fails, false is
         // returned and the token is left unchanged.
         recordInstance.setPrefix(session, statusText);
         if (!recordInstance.updateRecord(session)) {
            return false;
         }

         session.clientState.token = this.getNextText();
      } finally {
         // This block runs on every exit, so failed runs also record their execution time; no size
         // is reported for this step.
         if (metricsEnabled) {
            long execTime = timer.elapsedMillis();
            String name = AppDefinition.unquote(this.getName());
            Log.d("RecordMark", "Exec time is " + execTime);
            Metrics.writeAppItemRecord(ActionType.RecardMark, name, null, null, String.valueOf(execTime), null);
         }

      }

      return true;
   }

   @Override
   public boolean validate(ClientSession session, ArrayList<String> lines) {
      // Accepts any lines without reading them.
      return true;
   }

   @Override
   public String getTypeName() {
      return "RecordMark";
   }
}
