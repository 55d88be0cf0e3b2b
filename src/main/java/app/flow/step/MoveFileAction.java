/*
 * Flow step that moves a file inside the local storage area. load reads the source and destination
 * path formulas, the next connector and a metrics flag. render parses both formulas, requires a
 * source that yields text, and checks the next connector. execute evaluates the paths, checks
 * them, makes them canonical and relative to the local file root, and asks FileStorage to move the
 * file. render fills the formula holders that execute uses, so it must run first.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import app.scanner.FileStorage;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

/** 
 * Application item that moves a file within the application's storage.
 */

public final class MoveFileAction extends FlowItem { 
	private StringPair nextConnector;
	private String sourcePath;
	private String destinationPath;
	private StringHolder sourceHolder;;
	private ItemHolder sourceFormulaHolder;
	private ItemHolder destinationFormulaHolder;

	public MoveFileAction(String itemId, String itemName) {
		super(itemId, itemName);	
		this.sourcePath = "";
		this.destinationPath = "";
		this.sourceHolder = new StringHolder();
		this.sourceFormulaHolder = new ItemHolder();
		this.destinationFormulaHolder = new ItemHolder();
	}
	
	@Override
	public String getTypeName() {
		return "MoveFile";
	}
	
	@Override
	public String getDetail() { return(this.sourcePath); }
	
	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {
		int i = 0;
		while (i < lines.size()) {
			String line = lines.get(i);
			int index = line.indexOf(':');
			// Lines with no key or no value are skipped, so "sfpth:" leaves the source path
			// unchanged.
			if (index < 1 || index == line.length() - 1) { i++; continue; }
			String key = line.substring(0, index).toLowerCase();
			String remains = line.substring(index + 1);
			// Keys are lower-cased before the comparison, so "SFPTH" matches too; the "met" key
			// sets metricsEnabled through parseYesNo.
			if (key.equals("sfpth"))
				this.sourcePath = AppDefinition.unquote(remains);
			else if (key.equals("dfpth"))
				this.destinationPath = AppDefinition.unquote(remains);
			else if (key.equals("next"))
				this.nextConnector = parseConnector(remains, "NextConnector");
			else if (key.equals("met"))
				 this.metricsEnabled = AppDefinition.parseYesNo(remains, true);
			i++;
		}
		return true;
	}
	
	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		StringBuilder buf = new StringBuilder();
		IntHolder errCode = new IntHolder(), pos = new IntHolder();
		// An empty source path is reported on its own and is not parsed, so the source holder
		// stays unfilled.
		if (StringUtils.isEmpty(this.sourcePath))
			AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("ValidErr_SourceFilenameInvalid"));
		else {
			int rc = FormulaParser.parseCore(application, this.sourcePath, null, this.sourceFormulaHolder, errCode, pos);
			if (rc != 0)
				AppDefinition.appendFormulaError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaSourcePath"), rc, this.sourcePath, errCode.value, pos.value);
			else if (this.sourceFormulaHolder.item.getResultType() != Value.TEXT) { // 1 is the text result type
				String[] prms = {Messages.getMessage("FormulaSourcePath"), Messages.getMessage("TypeString")};
				AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), prms));
			}
		}
		// The destination is optional: when empty it is neither parsed nor checked, and execute
		// then starts from an empty destination path.
		if (!StringUtils.isEmpty(this.destinationPath)) {
			int rc = FormulaParser.parseCore(application, this.destinationPath, null, this.destinationFormulaHolder, errCode, pos);
			if (rc != 0)
				AppDefinition.appendFormulaError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaDestinationPath"), rc, this.destinationPath, errCode.value, pos.value);
			else if (this.destinationFormulaHolder.item.getResultType() != Value.TEXT) {
				String[] prms = {Messages.getMessage("FormulaDestinationPath"), Messages.getMessage("TypeString")};
				AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), prms));
			}
		}
		String prefix = context, eprefix = location;
		// validateItemReference adds any problem with the next connector to the same buffer as the
		// formula errors.
		AppDefinition.validateItemReference(application, buf, prefix, eprefix, this.getTypeName(), this.getName(), getNextConnector(), Messages.getMessage("NextItem_Next"), subroutine);
		return buf.toString();
	}

	private String getNextConnector() { return(this.nextConnector == null ? "" : this.nextConnector.label); }
	
	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		// The stopwatch runs only when metrics are on, and the finally block writes the record on
		// every exit, early returns included.
		boolean isMetrics = this.shouldLogMetric(app);
		Stopwatch sw = new Stopwatch(isMetrics);
		try
		{
			PageHolder calcHolder = new PageHolder();
			// The source text is copied out of calcHolder before that same holder is reused for
			// the destination formula.
			if (this.sourceFormulaHolder.item.calculate(session, calcHolder) != 0) {
				session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaSourcePath")));
				return false;
			}
			String sourcePath = calcHolder.page.text;
			String destinationPath = "";
			if (this.destinationFormulaHolder.item != null) {
				if (this.destinationFormulaHolder.item.calculate(session, calcHolder) != 0) {
					session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaDestinationPath")));
					return false;
				}
				destinationPath = calcHolder.page.text;
			}
			// Check if destination directory is unsafe or not
			String rootPath;
			if (StringUtils.isEmpty(session.configStore.getLocalFilePath()))
				rootPath = StringUtils.joinPath(session.emptyText, session.configStore.getLocalFilePath());
			else rootPath = session.configStore.getLocalFilePath();
			// These root-joined paths serve only the safety checks; the move itself uses the
			// evaluated paths, made canonical further down.
			String srcPath = StringUtils.joinPath(rootPath, sourcePath);
			String destPath = StringUtils.joinPath(rootPath, destinationPath);
			// An unsafe path does not fail the step: it sets an error status, moves on along the
			// next connector, traces a warning and returns true.
			if (!FileStorage.isPathSafe(destPath)) {
				session.clientState.setError(ErrorCode.DestPathDirError,
						Messages.getMessage("DestPathDirError"));
				session.clientState.token = getNextConnector();
				session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.clientState.getStatusCode(), session.clientState.getStatusMessage(), this.getLabel());
				return true;
			}
			// Check if source path/filename is unsafe or not
			if (!FileStorage.isPathSafe(srcPath)){
				session.clientState.setError(ErrorCode.DestPathDirError,
						Messages.getMessage("DestPathDirError"));
				session.clientState.token = getNextConnector();
				session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.clientState.getStatusCode(), session.clientState.getStatusMessage(), this.getLabel());
				return true;
			}
			
			// The token is set before canonicalisation, so it still points at the next connector
			// if a later check returns false.
			session.clientState.token = getNextConnector();
			// Backslashes are turned into forward slashes before canonicalising, and a null result
			// fails the step.
			destinationPath = FileStorage.toCanonicalPath(StringUtils.replace(destinationPath, "\\", "/"));
			if (destinationPath == null) {
				session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FileInvalid")));
				return false;
			}
			// A canonical path under the local file root is cut to the part after the root, so
			// root "/data/app" with "/data/app/in/a.txt" gives "/in/a.txt".
			if (destinationPath.startsWith(session.configStore.getLocalFilePath()))
				destinationPath = destinationPath.substring(session.configStore.getLocalFilePath().length());
			sourcePath = FileStorage.toCanonicalPath(StringUtils.replace(sourcePath, "\\", "/"));
			if (sourcePath == null) {
				session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FileInvalid")));
				return false;
			}
			if (sourcePath.startsWith(session.configStore.getLocalFilePath()))
				sourcePath = sourcePath.substring(session.configStore.getLocalFilePath().length());
			// No result from moveUserFile is used, and the step returns true after it.
			FileStorage.moveUserFile(sourcePath, destinationPath, StorageLocation.LOCAL);
			
		}
		finally
		{
			if (isMetrics)
			{
				long elapsed = sw.elapsedMillis();
				Log.d("MoveFile", "Exec time is "+ elapsed);
				// The metrics record holds the unquoted item name and the elapsed milliseconds as
				// text.
				Metrics.writeAppItemRecord(ActionType.MoveFile, AppDefinition.unquote(this.getName()),  null, null, String.valueOf(elapsed), null);
			}
		}
		return true;
	}
}
