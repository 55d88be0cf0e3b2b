/*
 * Defines a local table stored as a file. load reads its file name, column layout, sort fields and
 * next connector; render checks the layout, sort fields and file name; execute creates the table's
 * record set once per session and label, keeps it in session.recordSets, opens it in file storage
 * and moves on to the next connector.
 */
package app.flow.step;

import java.util.ArrayList;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.StringUtils;

public final class TableItem extends FlowItem {
   private StringPair nextConnector;
   /**
    * Sort field names from the sf line, split at ';', which execute passes to the record set as
    * key fields.
    */
   public String[] sortFields = null;
   public String fileName = "";
   /**
    * Replaced by the layout parsed from an fld line, and set to null when that parse fails.
    */
   public ColumnSet fieldList = new ColumnSet(1);
   public String version;

   public TableItem(String itemId, String itemName) {
      super(itemId, itemName);
   }

   private ArrayList<VariableValue> getFields() {
      return this.fieldList == null ? null : this.fieldList.fields;
   }

   private String getNextText() {
      return this.nextConnector == null ? "" : this.nextConnector.label;
   }

   @Override
   public String render(AppDefinition def, String context, String location, int subroutine) {
      StringBuilder sb = new StringBuilder();
      if (this.getFields().size() == 0) {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getLabel(), Messages.getMessage("ValidErr_NoFieldsDefined"));
      } else if (this.sortFields != null && this.sortFields.length > 0) {
         int sortCnt = this.sortFields.length;
         // reference count per field, to detect sort fields named twice
         int[] refs = new int[this.getFields().size()];

         for(int i = 0; i < refs.length; ++i) {
            refs[i] = 0;
         }

         IntHolder fieldIdx = new IntHolder();
         IntHolder fldOffset = new IntHolder();
         IntHolder fldLen = new IntHolder();
         IntHolder fldCount = new IntHolder();

         for(int i = 0; i < sortCnt; ++i) {
            // Empty entries, such as the middle one in "a;;b", are skipped.
            if (!StringUtils.isEmpty(this.sortFields[i])) {
               // Fills fieldIdx with the index of the named field; a name that is not found is
               // reported and is not counted.
               if (!this.fieldList.findFieldOffsets(this.sortFields[i], fieldIdx, fldCount, fldOffset, fldLen)) {
                  AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getLabel(), StringUtils.formatString(Messages.getMessage("ValidErr_SortFieldNotExist"), this.sortFields[i]));
               } else {
                  refs[fieldIdx.value]++;
                  // The error is added only when the count reaches 2, so "a;b;a;a" reports field a
                  // once, not twice.
                  if (refs[fieldIdx.value] == 2) {
                     AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getLabel(), StringUtils.formatString(Messages.getMessage("ValidErr_SortFieldMultiRef"), this.sortFields[i]));
                  }
               }
            }
         }
      }

      if (StringUtils.isEmpty(this.fileName)) {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getLabel(), Messages.getMessage("ValidErr_FileNameInvalid"));
      } else if (StringUtils.findInvalidFileNameChar(this.fileName) > -1) {
         AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getLabel(), Messages.getMessage("ValidErr_FileNameInvalid"));
      }

      AppDefinition.validateItemReference(def, sb, context, location, this.getTypeName(), this.getLabel(), this.getNextText(), Messages.getMessage("NextItem_Next"), subroutine);
      return sb.toString();
   }

   @Override
   public String getDetail() {
      return "";
   }

   @Override
   public boolean load(ClientSession session, ArrayList<String> lines) {
      for(int i = 0; i < lines.size(); ++i) {
         String line = lines.get(i);
         int idx = line.indexOf(58);
         if (idx >= 1 && idx != line.length() - 1) {
            String key = line.substring(0, idx).toLowerCase();
            String val = line.substring(idx + 1);
            if (key.equals("fn")) {
               this.fileName = val;
            } else if (key.equals("ver")) {
               this.version = val;
            } else if (key.equals("fld")) {
               try {
                  // A layout that throws or parses to null makes load return false at once, and
                  // later lines are not read.
                  this.fieldList = ColumnSet.parseLayout(session, val);
               } catch (Exception ex) {
                  this.fieldList = null;
               }

               if (this.fieldList == null) {
                  return false;
               }
            } else if (key.equals("sf")) {
               this.sortFields = StringUtils.splitByChar(val, ';');
            } else if (key.equals("next")) {
               this.nextConnector = FlowItem.parseConnector(val, "NextConnector");
            }
         }
      }

      return true;
   }

   @Override
   public boolean execute(ClientSession session, AppDefinition def) {
      // The record set is created on the first run for this label and reused on later runs in the
      // same session.
      RecordSet rs = session.recordSets.get(this.getLabel());
      if (rs == null) {
         rs = new RecordSet(this.fieldList);
         rs.fileName = this.fileName;
         rs.fileExtension = "tab";
         rs.source = this;
         // If the key fields cannot be set, the new record set is not stored, so the next run
         // builds it again.
         if (!rs.setKeyFields(session, this.sortFields)) {
            return false;
         }

         session.recordSets.put(this.getLabel(), rs);
      }

      // The record set is opened on every run; if the session has been stopped, the step still
      // succeeds but chooses no next item.
      if (!rs.open(session, RecordSet.StorageMode.file)) {
         return false;
      } else if (session.stopped) {
         return true;
      } else {
         session.clientState.token = this.getNextText();
         return true;
      }
   }

   @Override
   public boolean validate(ClientSession session, ArrayList<String> lines) {
      return true;
   }

   @Override
   public String getTypeName() {
      return "Table";
   }
}
