/*
 * Defines a flow step that captures a signature and stores it, together with two data strings and
 * a file name, under this step's label. render parses the file name and the two data formulas into
 * holders that execute later evaluates, and it checks result types, precision and connectors.
 * execute evaluates the formulas in order, triggers capture on the session and serializes the
 * captured strokes. It then routes to the next connector, or to the cancel connector when nothing
 * was captured. load supplies the formula texts, precision and connectors.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.LoginInfo;
import app.login.StrokePoint;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Vector;

public final class SignatureTarget extends FlowItem {
  public SignatureTarget(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * These are parsed formula holders that render fills and execute evaluates; the matching Formula
   * fields hold their source text.
   */
  private ItemHolder data1Value = new ItemHolder();
  private ItemHolder data2Value = new ItemHolder();
  private ItemHolder fileNameValue = new ItemHolder();
  private String fileNameFormula = "";
  private String data1Formula = "";
  private String data2Formula = "";
  /**
   * The accepted range is 1 to 10, checked by render; load falls back to 2 when the value is not
   * an integer.
   */
  private int precision = 2;
  private StringPair nextConnector;
  private StringPair cancelConnector;

  private String getCancelTarget() {
    return cancelConnector == null ? "" : cancelConnector.label;
  }

  private String getNextTarget() {
    return nextConnector == null ? "" : nextConnector.label;
  }

  @Override
  public String getTypeName() {
    return "SignatureCapture";
  }

  @Override
  public String getDetail() {
    return "";
  }

  @Override
  public String render(
    AppDefinition definition, String context, String location, int subroutine
  ) {
    StringBuilder result = new StringBuilder();
    IntHolder startOffset = new IntHolder();
    IntHolder endOffset = new IntHolder();

    // The file-name formula is parsed even when its text is empty; unlike the data formulas, it
    // gets no empty-text substitute.
    int formulaError = FormulaParser.parseCore(
      definition, fileNameFormula, null, fileNameValue, startOffset, endOffset
    );

    if (formulaError != 0) {
      AppDefinition.appendFormulaError(
        result, context, location, getTypeName(), getName(),
        Messages.getString("FormulaFileName"), formulaError, fileNameFormula, startOffset.value, endOffset.value
      );
    } else if (fileNameValue.item.getResultType() != Value.TEXT) {
      String[] args = new String[] { Messages.getString("FormulaFileName"), Messages.getString("TypeString") };
      AppDefinition.appendValidationError(
        result, context, location, getTypeName(), getName(),
        StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args)
      );
    }

    // The name is evaluated here only when the parsed root's flags equal 1. It is evaluated with
    // no session and checked for invalid characters or a length over 255. execute repeats this
    // check on every evaluated name.
    if (formulaError == 0 && fileNameValue.item.root.flags == 1) {
      PageHolder pageHolder = new PageHolder();
      fileNameValue.item.calculate(null, pageHolder);
      if (StringUtils.findInvalidFileNameChar(pageHolder.page.text) > -1 ||
          pageHolder.page.text.length() > 255) {
        AppDefinition.appendValidationError(
          result, context, location, getTypeName(), getName(), Messages.getString("ValidErr_FileNameInvalid")
        );
      }
    }

    // An empty data formula is parsed as the literal "" so data1Value still holds an item for
    // execute to evaluate. No error is reported for it.
    if (StringUtils.isEmpty(data1Formula)) {
      FormulaParser.parseCore(definition, "\"\"", null, data1Value, startOffset, endOffset);
    } else {
      // formulaError is reused here; the file-name checks that read it have already run.
      formulaError = FormulaParser.parseCore(
        definition, data1Formula, null, data1Value, startOffset, endOffset
      );
      if (formulaError != 0) {
        AppDefinition.appendFormulaError(
          result, context, location, getTypeName(), getName(),
          Messages.getString("FormulaData1"), formulaError, data1Formula, startOffset.value, endOffset.value
        );
      } else if (data1Value.item.getResultType() != Value.TEXT) {
        String[] args = new String[] { Messages.getString("FormulaData1"), Messages.getString("TypeString") };
        AppDefinition.appendValidationError(
          result, context, location, getTypeName(), getName(),
          StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args)
        );
      }
    }

    if (StringUtils.isEmpty(data2Formula)) {
      FormulaParser.parseCore(definition, "\"\"", null, data2Value, startOffset, endOffset);
    } else {
      formulaError = FormulaParser.parseCore(
        definition, data2Formula, null, data2Value, startOffset, endOffset
      );
      if (formulaError != 0) {
        AppDefinition.appendFormulaError(
          result, context, location, getTypeName(), getName(),
          Messages.getString("FormulaData2"), formulaError, data2Formula, startOffset.value, endOffset.value
        );
      } else if (data2Value.item.getResultType() != Value.TEXT) {
        String[] args = new String[] { Messages.getString("FormulaData2"), Messages.getString("TypeString") };
        AppDefinition.appendValidationError(
          result, context, location, getTypeName(), getName(),
          StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args)
        );
      }
    }

    // The bounds are inclusive: 1 and 10 pass, while 0 or 11 fail. A value such as 12 is accepted
    // by load and caught only here.
    if (precision < 1 || precision > 10) {
      AppDefinition.appendValidationError(
        result, context, location, getTypeName(), getName(), Messages.getString("ValidErr_PrecisionInvalid")
      );
    }

    AppDefinition.validateItemReference(
      definition, result, context, location, getTypeName(), getName(),
      getNextTarget(), Messages.getString("NextItem_Next"), subroutine
    );

    AppDefinition.validateItemReference(
      definition, result, context, location, getTypeName(), getName(),
      getCancelTarget(), Messages.getString("NextItem_Cancel"), subroutine
    );

    return result.toString();
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> fields) {
    return true;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> fields) {
    int count = fields.size();
    for (int i = 0; i < count; ++i) {
      String entry = fields.get(i);
      int colon = entry.indexOf(':');
      if (colon < 1 || colon == entry.length() - 1) {
        continue;
      }

      String key = entry.substring(0, colon).toLowerCase();
      String value = entry.substring(colon + 1);

      if (key.equals("d1")) {
        data1Formula = AppDefinition.unquote(value);
        continue;
      }

      if (key.equals("d2")) {
        data2Formula = AppDefinition.unquote(value);
        continue;
      }

      if (key.equals("fn")) {
        fileNameFormula = AppDefinition.unquote(value);
        continue;
      }

      // A non-integer value such as "x" makes parseInt throw, and the default of 2 is restored.
      // The range check is left to render.
      if (key.equals("pr")) {
        try {
          precision = Integer.parseInt(value);
        } catch (Exception e) {
          precision = 2;
        }
        continue;
      }

      if (key.equals("next")) {
        nextConnector = parseConnector(value, "NextConnector");
        continue;
      }

      if (key.equals("cb")) {
        cancelConnector = parseConnector(value, "CancelConnector");
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition definition) {
    PageHolder data1Holder = new PageHolder();
    PageHolder data2Holder = new PageHolder();
    PageHolder fileNameHolder = new PageHolder();

    // The formulas are evaluated in the order data 1, data 2, file name. The first failure adds an
    // error line and returns false before any capture is attempted.
    if (data1Value.item.calculate(session, data1Holder) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.getStringFor(0, "EvalFormulaErr"), Messages.getStringFor(0, "FormulaData1")));
      return false;
    }
    String data1 = data1Holder.page.text;

    if (data2Value.item.calculate(session, data2Holder) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.getStringFor(0, "EvalFormulaErr"), Messages.getStringFor(0, "FormulaData2")));
      return false;
    }
    String data2 = data2Holder.page.text;

    if (fileNameValue.item.calculate(session, fileNameHolder) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.getStringFor(0, "EvalFormulaErr"), Messages.getStringFor(0, "FormulaFileName")));
      return false;
    }

    // The evaluated name is rejected if it contains an invalid file-name character or exceeds 255
    // characters, again before capture.
    if (StringUtils.findInvalidFileNameChar(fileNameHolder.page.text) > -1 ||
        fileNameHolder.page.text.length() > 255) {
      session.addErrorLine(Messages.getStringFor(0, "ValidErr_FileNameInvalid"));
      return false;
    }
    String fileName = fileNameHolder.page.text;

    // Precision is handed to the session before capture. signatureCaptured is read right after
    // captureSignature returns.
    session.signaturePrecision = precision;
    session.captureSignature();

    if (session.signatureCaptured) {
      // Strokes are written as "x:y,x:y,..." separated by ';'
      StringBuffer sensorData = new StringBuffer();
      // Each stroke's first point is written without a leading comma. Every stroke must hold at
      // least one point, since elementAt(0) throws on an empty Vector. Strokes [(1,2),(3,4)] and
      // [(5,6)] give "1:2,3:4;5:6".
      for (int i = 0; i < session.signatureStrokes.size(); ++i) {
        Vector<StrokePoint> points = session.signatureStrokes.elementAt(i);
        if (sensorData.length() > 0) {
          sensorData.append(';');
        }

        sensorData.append(StringUtils.format(
          "{0}:{1}",
          new String[] {
            String.valueOf(points.elementAt(0).posX), String.valueOf(points.elementAt(0).posY)
          }
        ));

        for (int j = 1; j < points.size(); ++j) {
          sensorData.append(StringUtils.format(
            ",{0}:{1}",
            new String[] {
              String.valueOf(points.elementAt(j).posX), String.valueOf(points.elementAt(j).posY)
            }
          ));
        }
      }

      // The session header is joined to the stroke text with ';', so header H and the strokes
      // above give "H;1:2,3:4;5:6".
      String signatureInfo = StringUtils.format(
        "{0};{1}", new String[] { session.signatureHeader, sensorData.toString() }
      );

      // The LoginInfo bundles the label, file name, signature text and both data strings, and is
      // stored in results under this step's label.
      LoginInfo loginInfo = new LoginInfo(getLabel(), fileName, signatureInfo, data1, data2);
      session.clientState.results.put(getLabel(), loginInfo);
      session.clientState.token = getNextTarget();
    } else {
      // On cancel no result is stored. execute still returns true, and the flow follows the cancel
      // connector.
      session.clientState.token = getCancelTarget();
    }
    return true;
  }
}
