/*
 * Defines a flow step that has the client capture an image from the camera or camera roll into a
 * file whose name comes from a formula. load reads key:value lines into the formula text, image
 * size, source and up to four connectors. render parses the formula into formulaField and checks
 * its result type and the connector targets. execute evaluates that parsed formula per session,
 * checks the file name and path, and hands an ImageRequest to session.showMenu. It then sets
 * session.clientState.token to the connector label for the outcome. In the shown code only render
 * fills formulaField, so it must run before execute.
 */
package app.flow.step;

import app.device.CaptureSize;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.cache.list.SessionTracer;
import app.util.ItemHolder;
import app.util.IntHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import app.scanner.FileStorage;
import java.util.ArrayList;
import java.util.Locale;

public final class CaptureImageItem extends FlowItem {
	/**
	 * Stays at max unless load reads a recognised size value.
	 */
	private CaptureSize size = CaptureSize.max;

	/**
	 * Raw formula source as loaded; render parses it into formulaField.
	 */
	public String formulaText = "";
	private ItemHolder formulaField = new ItemHolder();
	/**
	 * Cleared at the start of each execute and returned by getDetail, so it describes only the
	 * most recent run.
	 */
	private StringBuilder report = new StringBuilder();

	/**
	 * A null connector means none was configured; the target helpers then return an empty label.
	 */
	private StringPair nextConnector;
	private StringPair cancelConnector;
	private StringPair errorConnector;
	private StringPair unsupportedConnector;
	private ImageSource source = ImageSource.CAMERA;

	public static enum ImageSource {
		CAMERA, CAMERA_ROLL
	}

	/**
	 * The four target helpers share one pattern: the connector's label, or "" when that connector
	 * is null.
	 */
	private String nextTarget() {
		StringPair c = nextConnector;
		if (c == null) {
			return "";
		} else {
			return c.label;
		}
	}

	private String errorTarget() {
		StringPair c = errorConnector;
		if (c == null) {
			return "";
		} else {
			return c.label;
		}
	}

	@Override
	public String getTypeName() {
		return "CaptureImage";
	}

	@Override
	public String getDetail() {
		return report.toString();
	}

	private String cancelTarget() {
		StringPair c = cancelConnector;
		if (c == null) {
			return "";
		} else {
			return c.label;
		}
	}

	private String unsupportedTarget()
	{
		StringPair c = unsupportedConnector;
		if (c == null) {
			return "";
		} else {
			return c.label;
		}
	}

	public CaptureImageItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		StringBuilder e = report;
		e.setLength(0);

		// The unsupported branch is taken only when a connector for it exists; without one,
		// capture goes ahead on any device.
		if(session.captureSupported==false&&unsupportedConnector!=null) {
			e.append("Image capture unsupported on this device");
			session.clientState.token = unsupportedTarget();
			return true;
		}

		PageHolder page = new PageHolder();
		// A nonzero status means evaluation failed; false is returned after an error line is
		// added, and no token is set.
		int status = formulaField.item.calculate(session, page);
		if (status != 0) {
			session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
					Messages.getMessage(0, "FormulaFileName")));
			return false;
		}

		// Trimmed before the suffix is added, e.g. " photo1 " becomes "photo1.jpg"; endsWith is
		// case-sensitive, so "a.JPG" becomes "a.JPG.jpg".
		String destUniqueName = page.page.text.trim();

		if (!destUniqueName.endsWith(".jpg")) {
			destUniqueName += ".jpg";
		}

		e.append("Destination file: ");
		e.append(destUniqueName);

		// Validation
		if (StringUtils.findInvalidFileNameChar(page.page.text) > -1 || page.page.text.length() > 255) {
			session.addErrorLine(Messages.getMessage(0, "ValidErr_FileNameInvalid"));
			return false;
		}

		// Build the full destination path.
		String destPath = StringUtils.isEmpty(session.configStore.getLocalFilePath())
				? StringUtils.joinPath(session.emptyText, session.configStore.getLocalFilePath())
				: session.configStore.getLocalFilePath();

		// The joined full path has its own 255-character limit.
		destPath = StringUtils.joinPath(destPath, destUniqueName);
		if (destPath.length() > 255) {
			session.addErrorLine(Messages.getMessage(0, "ValidErr_FileNameInvalid"));
			return false;
		}

		// Unlike the validation failures above, this returns true because the flow has already
		// been routed to the error connector.
		if (!FileStorage.isPathSafe(destPath)) {
			session.clientState.setError(ErrorCode.DestPathDirError, Messages.getMessage("DestPathDirError"));
			session.clientState.token = errorTarget();

			session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
					"WARNING [%f] %s processing application element [%s]", session.clientState.getStatusCode(),
					session.clientState.getStatusMessage(), getLabel());

			return true;
		}

		e.append("Image Size :");
		e.append(size.name());
		double budgetHint = 0.0;
		// Only the bare file name, not destPath, goes into the request.
		ImageRequest pending = new ImageRequest(destUniqueName,budgetHint,size,source);

		// A result of 0 routes to next, 1 to cancel, and any other value to the error connector.
		int ret = session.showMenu(pending);
		switch (ret) {
		case 0:
			session.clientState.token = nextTarget();
			break;
		case 1:
			session.clientState.token = cancelTarget();
			break;
		default:
			session.clientState.token = errorTarget();
			break;
		}
		return true;
	}
	/**
	 * A non-static inner class carrying the file name, size and source to the client through
	 * session.showMenu.
	 */
	public class ImageRequest {
		String fileName;
		CaptureSize size;
		ImageSource source;
		public ImageRequest(String fileName,double budgetHint,CaptureSize size,ImageSource source)
		{
			this.fileName = fileName;
			this.size = size;
			this.source = source;
		}

		public String getFileName() { return fileName; }
		public CaptureSize getSize() { return size; }
		public ImageSource getSource() { return source; }
	}
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {

		try {
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				int colon = line.indexOf(':');

				// Skips lines with no colon, a colon in the first position, or a colon as the last
				// character, so neither the key nor the value is empty.
				if ((colon < 1) || (colon == line.length() - 1)) {
					continue;
				}

				// Locale.US keeps the lowercasing the same on every device locale.
				String key = line.substring(0, colon).toLowerCase(Locale.US);
				String val = line.substring(colon + 1);

				if (key.equals("")) {
					formulaText = AppDefinition.unquote(val);
				} else if (key.equals("")) {
					// Size values that match none of the branches leave the current size
					// unchanged.
					if (val.equalsIgnoreCase("")) {
						size = CaptureSize.small;
					} else if (val.equalsIgnoreCase("")) {
						size = CaptureSize.medium;
					} else if (val.equalsIgnoreCase("")) {
						size = CaptureSize.large;
					} else if (val.equalsIgnoreCase("")) {
						size = CaptureSize.max;
					} else if (val.equalsIgnoreCase("")) {
						size = CaptureSize.userSelect;
					}
				} else if (key.equals("next")) {
					nextConnector = parseConnector(val, "NextConnector");
				} else if (key.equals("")) {
					cancelConnector = parseConnector(val, "CancelConnector");
				} else if (key.equals("errnext")) {
					errorConnector = parseConnector(val, "OnErrorConnector");
				} else if (key.equals("unsup")) {
					unsupportedConnector = FlowItem.parseConnector(val, "UnsupportedConnector");
				} else if (key.equals("iso")) {
					// Source values that match neither branch leave the current source unchanged.
					if ("".equalsIgnoreCase(val)) {
						source = ImageSource.CAMERA_ROLL;
					} else if ("".equalsIgnoreCase(val)) {
						source = ImageSource.CAMERA;
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops loading and reports the message, then a line naming this item's
			// type and label.
			session.addErrorLine(e.getMessage());

			String[] parms = new String[2];
			parms[0] = getTypeName();
			parms[1] = getLabel();
			session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), parms));
			return false;
		}

		return true;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		return false;
	}

	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		// Collects every problem as text; an empty result means none were found.
		StringBuilder e = new StringBuilder();

		IntHolder idx = new IntHolder();
		IntHolder len = new IntHolder();
		// idx and len receive the position of a parse error, for the error message.
		int status = FormulaParser.parseCore(application, formulaText, null, formulaField, idx, len);

		int formulaStatus;

		if (status != 0) {
			formulaStatus = status;
			AppDefinition.appendFormulaError(e, context, location, getTypeName(), getName(),
					Messages.getMessage("FormulaFileName"), formulaStatus, formulaText, idx.value, len.value);
		} else {
			formulaStatus = 0;

			// The formula has to yield text because its result becomes a file name.
			if (formulaField.item.getResultType() != Value.TEXT) {
				AppDefinition.appendFormulaError(e, context, location, getTypeName(), getName(),
						Messages.getMessage("ValidErr_FormulaResWrongType"), formulaStatus, formulaText, idx.value,
						len.value);
			}
		}

		// Check the file name the formula yields when it can be evaluated here.
		if ((formulaStatus == 0) && (formulaField.item.root.flags == 1)) {
			// The formula is evaluated with no session; its status replaces formulaStatus and is
			// reported alongside any file-name error.
			PageHolder p = new PageHolder();
			formulaStatus = formulaField.item.calculate(null, p);

			if (StringUtils.findInvalidFileNameChar(p.page.text) > -1 || p.page.text.length() > 255) {
				AppDefinition.appendFormulaError(e, context, location, getLabel(), getName(),
						Messages.getMessage("ValidErr_FileNameInvalid"), formulaStatus, formulaText, idx.value,
						len.value);
			}
		}

		// The next, cancel and error targets are always checked.
		AppDefinition.validateItemReference(application, e, context, location, getTypeName(), getName(), nextTarget(),
				Messages.getMessage("NextItem_Next"), subroutine);

		AppDefinition.validateItemReference(application, e, context, location, getTypeName(), getName(), cancelTarget(),
				Messages.getMessage("NextItem_Cancel"), subroutine);

		AppDefinition.validateItemReference(application, e, context, location, getTypeName(), getName(), errorTarget(),
				Messages.getMessage("NextItem_Err"), subroutine);

		// The unsupported target is checked only when configured, matching execute's use of it.
		if (unsupportedConnector != null) {
			AppDefinition.validateItemReference(application, e, context, location, getTypeName(), getName(),
					unsupportedTarget(), Messages.getMessage("NextItem_Unsupported"), subroutine);
		}

		return e.toString();
	}
}
