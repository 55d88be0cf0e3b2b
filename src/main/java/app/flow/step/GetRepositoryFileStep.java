/*
 * Implements a flow step that makes a repository file available on the device and then routes the
 * flow to its next or error connector. load reads the step's key:value fields. render parses the
 * file-ID formula into fileIdValue and reports validation problems. execute evaluates that parsed
 * formula, so render must have parsed it before execute runs. When the client socket is connected,
 * execute refreshes the repository list and fetches the file if its entry is listed but not yet
 * stored locally; otherwise it routes by whether the entry exists locally. Progress display and
 * optional metrics wrap the whole execution.
 */
package app.flow.step;

import android.util.Log;

import app.cache.list.RepositoryFile;
import app.cache.list.StorageLocation;
import app.comm.status.ServerStatus;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.util.StringUtils;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;
import java.util.Locale;

public final class GetRepositoryFileStep extends FlowItem {

  public GetRepositoryFileStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * When true, execute skips the reserved-user authentication check; it is set from the anon field
   * and is false by default.
   */
  private boolean anonymous = false;
  private String fileId;
  /**
   * Holds the formula that render parses from fileId; execute evaluates it, and nothing else in
   * this class fills it.
   */
  private ItemHolder fileIdValue = new ItemHolder();
  private StringPair nextConnector;
  private StringPair errorConnector;
  /**
   * Returned by getDetail; nothing in this class assigns it, so it stays empty.
   */
  private String errorLabel = "";

  /**
   * Connector labels resolve to an empty string rather than null when the connector field was
   * absent from the loaded fields.
   */
  private String getNextTarget() {
    return nextConnector == null ? "" : nextConnector.label;
  }

  private String getErrorTarget() {
    return errorConnector == null ? "" : errorConnector.label;
  }

  @Override
  public String getTypeName() {
    return "GetRepositoryFile";
  }

  @Override
  public String getDetail() {
    return errorLabel;
  }

  @Override
  public String render(
    AppDefinition definition, String context, String location, int subroutine
  ) {
    StringBuilder result = new StringBuilder();
    IntHolder errorPos = new IntHolder();
    IntHolder errorLen = new IntHolder();

    // An empty ID is reported directly. The formula is parsed only when text is present, so
    // fileIdValue stays unfilled for an empty ID.
    if (StringUtils.isEmpty(fileId)) {
      AppDefinition.appendValidationError(
        result, context, location, getTypeName(), getName(),
        Messages.getString("ValidErr_FileIDNotDef")
      );
    } else {
      int formulaError = FormulaParser.parseCore(
        definition, fileId, null, fileIdValue, errorPos, errorLen
      );

      // Parse errors carry the position and length of the bad span. The type check runs only after
      // a successful parse, because it needs the parsed item.
      if (formulaError != 0) {
        AppDefinition.appendFormulaError(
          result, context, location, getTypeName(), getName(),
          Messages.getString("FormulaFileID"), formulaError, fileId, errorPos.value, errorLen.value
        );
      } else if (fileIdValue.item.getResultType() != Value.TEXT) {
        String[] args = new String[] { Messages.getString("FormulaFileID"), Messages.getString("TypeString") };
        AppDefinition.appendValidationError(
          result, context, location, getTypeName(), getName(),
          StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args)
        );
      }
    }

    // Both connectors are checked even if the formula failed, so one render reports all problems
    // at once.
    AppDefinition.validateItemReference(
      definition, result, context, location, getTypeName(), getName(),
      getNextTarget(), Messages.getString("NextItem_Next"), subroutine
    );

    AppDefinition.validateItemReference(
      definition, result, context, location, getTypeName(), getName(),
      getErrorTarget(), Messages.getString("NextItem_Err"), subroutine
    );

    return result.toString();
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> fields) {
    return true;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> fields) {
    // Entries have the form "key:value". An entry is skipped when the colon is missing (-1), first
    // (empty key) or last (empty value); for example, "fid:" and ":x" are both ignored. Keys match
    // case-insensitively, and a later duplicate overwrites an earlier one.
    int count = fields.size();
    for (int i = 0; i < count; ++i) {
      String entry = fields.get(i);
      int colon = entry.indexOf(':');
      if (colon < 1 || colon == entry.length() - 1) {
        continue;
      }

      String key = entry.substring(0, colon).toLowerCase(Locale.US);
      String value = entry.substring(colon + 1);

      if (key.equals("fid")) {
        fileId = AppDefinition.unquote(value);
        continue;
      }

      if (key.equals("next")) {
        nextConnector = parseConnector(value, "NextConnector");
        continue;
      }

      if (key.equals("errnext")) {
        errorConnector = parseConnector(value, "OnErrorConnector");
        continue;
      }

      if (key.equals("anon")) {
        anonymous = AppDefinition.parseYesNo(value, false);
        continue;
      }

      // metricsEnabled is inherited from FlowItem. It gets true as the parseYesNo fallback, while
      // anon gets false.
      if (key.equals("met")) {
        metricsEnabled = AppDefinition.parseYesNo(value, true);
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition definition) {
    long binarySize = 0;
    // binarySize stays 0 unless a file length is read, so failed or rejected runs record a size of
    // 0.
    boolean collectMetrics = shouldLogMetric(definition);
    Stopwatch stopwatch = new Stopwatch(collectMetrics);

    try {
      // A reserved user with no active host fails authentication unless the step is anonymous. The
      // flow is then routed to the error connector, and execute still returns true.
      if (!anonymous && session.isReservedUser() && !session.isHostActive()) {
        session.clientState.setError(
          ErrorCode.AuthenticationFailed, Messages.getString("AuthenticationCanceledError")
        );
        session.clientState.token = getErrorTarget();
      } else {
        // Resets the progress display to a 0-100 range before any network work; the finally block
        // always ends it.
        Services.logger.setProgressVisible(false);
        Services.logger.setProgressStep(0, 100);
        Services.logger.setProgress(0);
        Services.logger.resetProgress();

        PageHolder fileIdHolder = new PageHolder();

        // A nonzero result means the formula could not be evaluated. execute then returns false
        // without setting a token, though the finally block still runs.
        if (fileIdValue.item.calculate(session, fileIdHolder) != 0) {
          session.addErrorLine(StringUtils.formatString(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaFileID")));
          return false;
        }
        String resolvedFileId = fileIdHolder.page.text;

        // When online, sync the repository and fetch the file if it is not local yet
        if (session.client.isSocketConnected()) {
          ArrayList<String> lines = new ArrayList<String>();
          // The refresh fills lines with server reply text. The list is saved only on OK, and a
          // fetch is attempted only when the entry is listed but not present locally.
          ServerStatus status = session.getRepositoryList().refreshList(session, lines);

          if (status == ServerStatus.UnrecognizedMessage) {
            session.clientState.statusCode = 1.0;
            session.clientState.statusMessage = Messages.getString("ServerDoesNotKnow");
          } else if (status == ServerStatus.OK) {
            session.getRepositoryList().save();
            RepositoryFile repoFile = session.getRepositoryList().getEntry(resolvedFileId);
            if (repoFile != null && !repoFile.exists()) {
              lines.clear();
              status = repoFile.fetchContent(session, lines);

              // On a successful fetch the step routes to next and returns at once, skipping the
              // local lookup below. For other outcomes, statusCode is set to 1.0 for an
              // unrecognized message or an error reply and to 2.0 for anything else. The first
              // reply line becomes the message when it is present, and control then falls through
              // to the local lookup.
              switch (status) {
                case OK:
                  session.clientState.token = getNextTarget();
                  if (collectMetrics) {
                    binarySize = FileStorage.getFileLength(
                      repoFile.getFileName(), StorageLocation.REPOSITORY
                    );
                  }
                  return true;
                case UnrecognizedMessage:
                  session.clientState.statusCode = 1.0;
                  if (lines.size() == 0 || StringUtils.isEmpty(lines.get(0))) {
                    session.clientState.statusMessage = Messages.getString("ServerDoesNotKnow");
                  } else {
                    session.clientState.statusMessage = lines.get(0);
                  }
                  break;
                default:
                  session.clientState.statusCode = status == ServerStatus.ErrorReply ? 1.0 : 2.0;
                  if (lines.size() == 0 || StringUtils.isEmpty(lines.get(0))) {
                    session.clientState.statusMessage = StringUtils.formatString(
                      Messages.getString("UnanticipatedError"), status.getCode()
                    );
                  } else {
                    session.clientState.statusMessage = lines.get(0);
                  }
                  break;
              }
            }
          }
        }

        // This lookup decides routing when offline, after a failed refresh or fetch, or when the
        // file was already stored. A missing or unlisted entry goes to the error connector.
        RepositoryFile repoFile = session.getRepositoryList().getEntry(resolvedFileId);
        if (repoFile != null && repoFile.exists()) {
          session.clientState.token = getNextTarget();
          session.clientState.reset();
          if (collectMetrics) {
            binarySize = FileStorage.getFileLength(repoFile.getFileName(), StorageLocation.REPOSITORY);
          }
        } else {
          session.clientState.token = getErrorTarget();
        }
      }
    } finally {
      // Runs on every exit, including the early returns, so the progress indicator is always ended
      // and a metric record is written when enabled.
      Services.logger.endProgress();

      if (collectMetrics) {
        long timeMs = stopwatch.elapsedMillis();
        Log.d(
          "GetRepositoryFile",
          "Exec time is " + timeMs + " Binary size is " + binarySize
        );
        Metrics.writeAppItemRecord(
          ActionType.GetRepositoryFile,
          AppDefinition.unquote(getName()),
          String.valueOf(binarySize),
          null,
          String.valueOf(timeMs),
          null
        );
      }
    }

    return true;
  }
}
