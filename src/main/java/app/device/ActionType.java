/*
 * Catalogue of action kinds, each bound to one ActionCategory at construction so callers can get
 * the category's short label for any action. The constants fall into 32 element actions, 5 system
 * events, 1 custom metric and 3 error kinds.
 */
package app.device;

public enum ActionType {

	AddToObject(ActionCategory.ELEMENT),
	CustomAPI(ActionCategory.ELEMENT),
	DevicePrinting(ActionCategory.ELEMENT),
	Download(ActionCategory.ELEMENT),
	ElectronicSignature(ActionCategory.ELEMENT),
	FunctionCall(ActionCategory.ELEMENT),
	GetFile(ActionCategory.ELEMENT),
	GetRepositoryFile(ActionCategory.ELEMENT),
	LocationCapture(ActionCategory.ELEMENT),
	MoveFile(ActionCategory.ELEMENT),
	ObjectToTable(ActionCategory.ELEMENT),
	ObjectToString(ActionCategory.ELEMENT),
	OpenFile(ActionCategory.ELEMENT),
	Output(ActionCategory.ELEMENT),
	QueueTransmit(ActionCategory.ELEMENT),
	RecordCount(ActionCategory.ELEMENT),
	RecardMark(ActionCategory.ELEMENT),
	RecordNext(ActionCategory.ELEMENT),
	RecordSeek(ActionCategory.ELEMENT),
	RecordUpdate(ActionCategory.ELEMENT),
	ReplicateLocalDB(ActionCategory.ELEMENT),
	SendFile(ActionCategory.ELEMENT),
	SendNotification(ActionCategory.ELEMENT),
	SendSignature(ActionCategory.ELEMENT),
	SQL(ActionCategory.ELEMENT),
	TableBuild(ActionCategory.ELEMENT),
	TableFromList(ActionCategory.ELEMENT),
	TableRecordAdd(ActionCategory.ELEMENT),
	TableSort(ActionCategory.ELEMENT),
	UpdateServerTable(ActionCategory.ELEMENT),
	WriteSignatureFile(ActionCategory.ELEMENT),
	ShowHelpURL(ActionCategory.ELEMENT),
	
	UserLogon(ActionCategory.SYSTEM),
	AppRetrieval(ActionCategory.SYSTEM),
	DataReplication(ActionCategory.SYSTEM),
	Other(ActionCategory.SYSTEM),
	AppActivityTime(ActionCategory.SYSTEM),
	
	LogMetric(ActionCategory.CUSTOM),
	
	AppError(ActionCategory.ERROR),
	CommError(ActionCategory.ERROR),
	ServerError(ActionCategory.ERROR);
	
	
	/**
	 * Set once by the constructor, and every constant passes a non-null category, so
	 * getCategoryLabel never dereferences null.
	 */
	private ActionCategory category = null;
	private ActionType(ActionCategory c) {
		category = c;
	}
	
	/**
	 * Returns ActionCategory.toString rather than the category name, so UserLogon yields "S" and
	 * AppError yields "Er".
	 */
	public String getCategoryLabel() {
		return category.toString();
	}

}
