/*
 * Represents one system-variable term inside a formula. parse splits a term such as
 * "@_Location.Latitude" at its first period, resolves the head through
 * SystemVariableKind.fromLabel and the tail through the matching field enum, and records kind, one
 * field selector and the inherited flags. evaluate then reads the live value for that kind from
 * the ClientSession, stores a new Value in valueHolder.page and returns 0, while toString rebuilds
 * the term from the resolved labels. parse must run first, because the constructor leaves every
 * selector undefined and evaluate answers undefined with an UNDEFINED Value. An unknown head or an
 * invalid tail sets kind back to undefined.
 */
package app.formula;

import app.engine.AppInfo;
import app.login.ClientSession;
import app.util.Services;
import app.util.DateUtils;
import app.util.MathUtil;
import app.util.PageHolder;
import java.util.Date;

/**
 * <p>A SystemVariable is a variable whose value is determined by the system
 * itself.</p>
 * 
 */
public class SystemVariable extends Formula {
    
    //Fields 
    
    public  SystemVariableKind  kind;
    /**
     * Only the selector that matches kind is ever read: eventField for Event, capability for
     * IsCapable, locationField for Location and userField for User. A single parse call sets at
     * most one of them, and the others keep their undefined start values.
     */
    private EventField          eventField;
    private CommandType         capability;
    private LocationField       locationField;
    private UserField       	userField;
    
    //Constructors
    
    public SystemVariable() {
        super();
        this.kind         = SystemVariableKind.undefined;
        this.eventField   = EventField.undefined;
        this.capability   = CommandType.undefined;
        this.locationField = LocationField.undefined;
        this.userField    = UserField.undefined;
        
        // precedence is inherited from Formula and is set to 6 for every SystemVariable, whatever
        // its kind.
        this.precedence = 6;
    }
    
    
    //Methods
    
    /**
     * Recognize the system variable term, and supporting trailing operands if present.
     * @param term
     */
    public void parse(String term) {
        // check for optional trailing args following a period (.)
        int k = term.indexOf(String.valueOf('.'));
        // Only the first period counts. For "@_Location.Latitude", k is 10, varName is
        // "@_Location" and the tail is "Latitude"; with no period, k is -1 and the whole term is
        // the head.
        String varName = (k==-1) ? term : term.substring(0, k);
        // A term that ends in a period, such as "@_Event.", returns here before any field changes,
        // so kind keeps its earlier value. An empty term also returns here, since k and length-1
        // are then both -1.
        if (k == term.length()-1)
            return;

        // The lookup ignores case, so "@_location" resolves to Location. flags starts from the
        // kind's argument count, and the branches below may replace it.
        this.kind = SystemVariableKind.fromLabel(varName);
        this.flags = this.kind.getArgCount();
        
        // check if recognized *and* trailing args are valid
        if (this.kind == SystemVariableKind.undefined) {
        	return;			// there is no trailing arg to check
        }
        else if (this.kind == SystemVariableKind.Event) {
            // check the trailing args
            if (k == -1) {
                // A bare "@_Event" is accepted and read as its EventName field. IsCapable,
                // Location and User, by contrast, are rejected when they have no tail.
                this.eventField = EventField.EventName;	// no trailing period
                this.flags = 1;							// this variable reported as unary
            }
            else {
                String str = term.substring(k+1);		// skip past period
                this.eventField = EventField.fromLabel(str);
                // When the tail is invalid, flags keeps the undefined field's getKind() value;
                // only kind is reset below.
                this.flags = eventField.getKind();		// get field-specific args count
                if (this.eventField == EventField.undefined)	// invalid trailing arg
                    this.kind = SystemVariableKind.undefined;
            }
        }
        else if (this.kind == SystemVariableKind.IsCapable) {
            // "@_IsCapable" with no tail stays rejected, and flags keeps the 0 it took from
            // argCount.
            if (k == -1) {	// there is always at least a period followed by one command type
            	this.kind = SystemVariableKind.undefined;	// still not recognized: "@_IsCapable"
            }
            else {
                String str = term.substring(k+1);		// skip past period
                this.capability = CommandType.fromLabel(str);
                // flags is 2 for every command type that resolves, and it stays 2 even when the
                // capability turns out undefined and kind is reset.
                this.flags = 2;
                if (this.capability == CommandType.undefined)	// invalid trailing arg
                    this.kind = SystemVariableKind.undefined;
            }
        }
        else if (this.kind == SystemVariableKind.Location) {
            if (k == -1) {	// there is always at least a period followed by one field
            	this.kind = SystemVariableKind.undefined;	// still not recognized: "@_Location"
            }
            else {
                String str = term.substring(k+1);		// skip past period
                this.locationField = LocationField.fromLabel(str);
                // Each location field decides the count: "@_Location.Latitude" gives flags 2,
                // while "@_Location.Accuracy" gives 1.
                this.flags = this.locationField.getLevel();		// get field-specific args count
                if (this.locationField == LocationField.undefined)	// invalid trailing arg
                    this.kind = SystemVariableKind.undefined;
            }
        }
        else if (this.kind == SystemVariableKind.User) {
            if (k == -1) {	// there is always at least a period followed by one field
            	this.kind = SystemVariableKind.undefined;	// still not recognized: "@_User"
            }
            else {
                String str = term.substring(k+1);		// skip past period
                this.userField = UserField.fromLabel(str);
                // Both user fields, UserID and LoginID, have level 1, so any valid "@_User.x"
                // leaves flags at 1.
                this.flags = this.userField.getLevel();		// get field-specific args count
                if (this.userField == UserField.undefined)	// invalid trailing arg
                    this.kind = SystemVariableKind.undefined;
            }
        }
        else if (k != -1) {	// other system variables never have args
        	// Every other recognized kind rejects a tail; "@_Count.x", for instance, becomes
        	// undefined here. Resetting flags to 0 matches what an unknown head already gets from
        	// undefined's argCount.
        	this.kind = SystemVariableKind.undefined;	// not recognized: e.g., "@_ENV.x"
        	this.flags = 0;
        }
    }
    
    @Override
    public String toString() {
        // The text comes from the resolved labels rather than the input, so "@_location.latitude"
        // prints as "@_Location.Latitude". The four field-taking kinds are followed by a period
        // and the field's label.
        String str = this.kind.getLabel();
        if (this.kind == SystemVariableKind.Event)
            str = str + String.valueOf('.') + this.eventField.getLabel();
        else if (this.kind == SystemVariableKind.IsCapable)
            str = str + String.valueOf('.') + this.capability.getLabel();
        else if (this.kind == SystemVariableKind.Location)
            str = str + String.valueOf('.') + this.locationField.getLabel();
        else if (this.kind == SystemVariableKind.User)
            str = str + String.valueOf('.') + this.userField.getLabel();
        return str;
    }
  
    @Override
    public int evaluate(ClientSession session, PageHolder valueHolder) {
    	// empty is the fallback for null strings below, and it is also the second argument passed
    	// to every formatDate call.
    	String empty = "";
    	String temp;
    	String transactionGUID;
        // Each case replaces valueHolder.page with a fresh Value rather than editing the old one.
        switch (this.kind) {
        case CommState:
	        valueHolder.page = new Value(session.configStore.getEnabled());
	        break;
        case Count:
	        valueHolder.page = new Value(session.getPendingCount());
	        break;
        case Date:
            // The Value starts as DATE_TIME with the current clock. Its text is then filled from
            // formatDate and its type switched to TEXT, so callers see text while date still holds
            // the instant.
            valueHolder.page = new Value(new Date());
            temp = DateUtils.formatDate(valueHolder.page.date, empty);
            valueHolder.page.text = temp;
            valueHolder.page.type = Value.TEXT;  // reported as text
            break;
        case Device:
            valueHolder.page = new Value(session.configStore.getDeviceName());
            break;
        case DeviceGroup:
            valueHolder.page = new Value(session.emptyText);
            break;
        case Elapsed:
        	// Sums the settings' elapsedSeconds() and the client state's totalTime, then rounds
        	// the sum through MathUtil.round with 2 as the second argument.
        	double elapsed = session.clientState.settings.elapsedSeconds();
        	elapsed += session.clientState.totalTime;
        	elapsed = MathUtil.round(elapsed,2);
            valueHolder.page = new Value(elapsed);
            break;
        case Env:
            valueHolder.page = new Value(session.appProduct);
            break;
        case Event:
            // Each event field is read from clientState.currentPage. OldValue reads getLabel(),
            // NewValue reads getTag(), SenderID reads getTitle() and ColumnIndex reads getId().
            switch (this.eventField) {
            // Any event field without its own case below gives an UNDEFINED Value. The default
            // sits first, but Java matches the named cases before it anyway.
            default:
                valueHolder.page = new Value();
                break;
            case KeyCode:
            	valueHolder.page = new Value(session.clientState.currentPage.keyCode);
                break;
            case Key:
            	valueHolder.page = new Value(session.clientState.currentPage.key);
                break;
            case EventName:		// not an enumerated type
            	valueHolder.page = new Value(session.clientState.currentPage.getValue());
                break;
            case ColumnIndex:
            	valueHolder.page = new Value(session.clientState.currentPage.getId());
                break;
            case MouseX:
            	valueHolder.page = new Value(session.clientState.currentPage.scaleX);
                break;
            case MouseY:
            	valueHolder.page = new Value(session.clientState.currentPage.scaleY);
                break;
            case OldValue:
            	valueHolder.page = new Value(session.clientState.currentPage.getLabel());
                break;
            case NewValue:
            	valueHolder.page = new Value(session.clientState.currentPage.getTag());
                break;
            case SenderID:
            	valueHolder.page = new Value(session.clientState.currentPage.getTitle());
                break;
            case Shift:
            	valueHolder.page = new Value(session.clientState.currentPage.shift);
                break;
            case Ctrl:
            	valueHolder.page = new Value(session.clientState.currentPage.ctrl);
                break;
            case Alt:
            	valueHolder.page = new Value(session.clientState.currentPage.alt);
                break;
            case Height:
            	valueHolder.page = new Value(session.clientState.currentPage.height);
                break;
            case Width:
            	valueHolder.page = new Value(session.clientState.currentPage.width);
            	break;
            }
            break;
        case IsCapable:
            // Each recognized command type maps to one session capability field, and any type
            // without a case here gives an UNDEFINED Value.
            switch (this.capability) {
            default:
                valueHolder.page = new Value();
                break;
        	case Repository:
	            valueHolder.page = new Value(session.canRepository);
	            break;
        	case CaptureImage:
	            valueHolder.page = new Value(session.canCaptureImage);
	            break;
        	case SignatureCapture:
	            valueHolder.page = new Value(session.canSignatureCapture);
	            break;
        	case CallForm:
	            valueHolder.page = new Value(session.canCallForm);
	            break;
        	case CustomAPI:
	            valueHolder.page = new Value(session.canCustomApi);
	            break;
        	case Database:
	            valueHolder.page = new Value(session.canDatabase);
	            break;
        	case DevicePrinting:
	            valueHolder.page = new Value(session.canDevicePrinting);
	            break;
        	case FileSystem:
	            valueHolder.page = new Value(session.canFileSystem);
	            break;
        	case Location:
	            valueHolder.page = new Value(session.canLocation);
	            break;
        	case RFID:
	            valueHolder.page = new Value(session.canRfid);
	            break;
        	case ShellCommand:
	            valueHolder.page = new Value(session.canShellCommand);
	            break;
        	case Voice:
	            valueHolder.page = new Value(session.canVoice);
	            break;
        	case Scan:
	            valueHolder.page = new Value(session.canScan);
	            break;
            }
            break;
        case LanguageID:
            valueHolder.page = new Value(Services.fileOptions.getDeviceModel());
            break;
        case LastErrorCode:
	        valueHolder.page = new Value(session.clientState.getStatusCode());
	        break;
        case LastErrorMessage:
	        valueHolder.page = new Value(session.clientState.getStatusMessage());
	        break;
        case LocalFilePath:
            // The new String() value is replaced by the configStore path on the next line.
            String path = new String();
            path = session.configStore.getLocalFilePath();
            valueHolder.page = new Value(path);
            break;
        case LocalRepositoryPath:
            String repositoryPath = new String();
            repositoryPath = session.configStore.getRepositoryPath();
            valueHolder.page = new Value(repositoryPath);
            break;
        case Location:
            // Each field comes from the session.location object; parse has already limited
            // locationField to the six constants listed here.
            switch (this.locationField) {
            default:
                valueHolder.page = new Value();
                break;
            case Accuracy:
                valueHolder.page = new Value(session.location.accuracy);
                break;
            case Elevation:
                valueHolder.page = new Value(session.location.elevation);
                break;
            case Latitude:
                valueHolder.page = new Value(session.location.latitude);
                break;
            case Longitude:
                valueHolder.page = new Value(session.location.longitude);
                break;
            case SystemTime:
                valueHolder.page = new Value(session.location.systemTime);
                break;
            case TimeStamp:
                valueHolder.page = new Value(session.location.timeStamp);
                break;
            }
            break;
        case User:
            // "@_User.LoginID" and "@_User.UserID" read two different getters on the current user.
            switch (this.userField) {
            default:
                valueHolder.page = new Value();
                break;
            case LoginID:
                valueHolder.page = new Value(session.getCurrentUser().getLoginId());
                break;
            case UserID:
                valueHolder.page = new Value(session.getCurrentUser().getUserId());
                break;
            }
            break;
        case OrgUnit:
	        valueHolder.page = new Value(session.getCurrentUser().getOrganizationalUnit());
	        break;
        case Promo:
	        valueHolder.page = new Value(session.appRegion);
	        break;
        case Scan:
	        valueHolder.page = new Value(session.entry);
	        break;
        case ScreenColumns:
        	int cols = session.getScreenColumns();
	        valueHolder.page = new Value(cols);
	        break;
        case ScreenHeight:
	        valueHolder.page = new Value(session.screenHeight);
	        break;
        case ScreenRows:
        	int rows = session.getScreenRows();
	        valueHolder.page = new Value(rows);
	        break;
        case ScreenWidth:
	        valueHolder.page = new Value(session.screenWidth);
	        break;
        case Time:
            // Time runs the same steps as Date, with new Date() and the same formatDate call, so
            // the two kinds give the same result here.
            valueHolder.page = new Value(new Date());
            temp = DateUtils.formatDate(valueHolder.page.date, empty);
            valueHolder.page.text = temp;
            valueHolder.page.type = Value.TEXT;  // reported as text
            break;
        case UserData1:
	        valueHolder.page = new Value(session.getCurrentUser().getUserField1());
	        break;
        case UserData2:
	        valueHolder.page = new Value(session.getCurrentUser().getUserField2());
	        break;
        case UserData3:
	        valueHolder.page = new Value(session.getCurrentUser().getUserField3());
	        break;
        case UserData4:
	        valueHolder.page = new Value(session.getCurrentUser().getUserField4());
	        break;
        case UserData5:
	        valueHolder.page = new Value(session.getCurrentUser().getUserField5());
	        break;
        case UserID:
            // "@_UserID" reads getLoginId(), the same getter as "@_User.LoginID"; only
            // "@_User.UserID" reads getUserId().
            valueHolder.page = new Value(session.getCurrentUser().getLoginId());
            break;	
        case UserFirstName:
            // Calls the getter twice, once to test it for null and once to use it, so a null name
            // becomes empty text and the result is always TEXT.
            temp = session.getCurrentUser().getUserFirstName() != null ? session.getCurrentUser().getUserFirstName() : empty;
            valueHolder.page = new Value(temp);
            break;
        case UserLastName:
            temp = session.getCurrentUser().getUserLastName() != null ? session.getCurrentUser().getUserLastName() : empty;
            valueHolder.page = new Value(temp);
            break;
        case UserCompanyName:
            temp = session.getCurrentUser().getUserCompany() != null ? session.getCurrentUser().getUserCompany() : empty;
            valueHolder.page = new Value(temp);
            break;
        case UserEmailAddress:
            temp = session.getCurrentUser().getUserEmail() != null ? session.getCurrentUser().getUserEmail() : empty;
            valueHolder.page = new Value(temp);
            break;
        case UserPhoneNumber:
            temp = session.getCurrentUser().getUserPhone() != null ? session.getCurrentUser().getUserPhone() : empty;
            valueHolder.page = new Value(temp);
            break;
        case AppID:
        	// appInfo is declared under AppID. The later cases share the switch block's scope, so
        	// each of them assigns it afresh through its own findApp call before reading it.
        	AppInfo appInfo = session.getAppListCache().findApp(session.appPrefix, session.appRegion, session.appProduct);
            // A null id becomes empty text. AppDescription and AppVersion apply the same rule to
            // getDisplayName() and getBrand().
            temp = appInfo.getId() != null ? appInfo.getId() : empty;
            valueHolder.page = new Value(temp);
            break;
        case AppDescription:
        	appInfo = session.getAppListCache().findApp(session.appPrefix, session.appRegion, session.appProduct);
            temp = appInfo.getDisplayName() != null ? appInfo.getDisplayName() : empty;
            valueHolder.page = new Value(temp);
            break;
        case AppVersion:
        	appInfo = session.getAppListCache().findApp(session.appPrefix, session.appRegion, session.appProduct);
            temp = appInfo.getBrand() != null ? appInfo.getBrand() : empty;
            valueHolder.page = new Value(temp);
            break;
        case TransactionGUID:
            // transactionGUID, declared at the top of the method, is used only in this case, to
            // copy session.transactionGuid before the null test.
            transactionGUID = session.transactionGuid;
        	temp = transactionGUID != null ? transactionGUID : empty;
            valueHolder.page = new Value(temp);
            break;
        case ServerSigDir:
            String sigDir = session.serverSigDir;
            temp = sigDir != null ? sigDir : empty;
            valueHolder.page = new Value(temp);
            break;
        case ServerFileDropDir:
            String fileDropDir = session.serverFileDropDir;
            temp = fileDropDir != null ? fileDropDir : empty;
            valueHolder.page = new Value(temp);
            break;
        case UtcDate:
            // UtcDate and UtcTime follow the Date steps but take the instant from DateUtils.now()
            // instead of new Date().
            valueHolder.page = new Value(DateUtils.now());
            temp = DateUtils.formatDate(valueHolder.page.date, empty);
            valueHolder.page.text = temp;
            valueHolder.page.type = Value.TEXT;  // reported as text
            break;
        case UtcTime:
            valueHolder.page = new Value(DateUtils.now());
            temp = DateUtils.formatDate(valueHolder.page.date, empty);
            valueHolder.page.text = temp;
            valueHolder.page.type = Value.TEXT;  // reported as text
            break;
        case RuntimeData:
            valueHolder.page = new Value(session.launchData);
        	break;
        case ScanCount:
        	// ScanCount always yields the number 0.0, whatever the session holds.
        	valueHolder.page = new Value(0.0);
        	break;
        case NotificationId:
        	// Reads the notification id through currentApp.getInfo(), without the null fallback
        	// that the text cases above apply.
        	valueHolder.page = new Value(session.currentApp.getInfo().getNotificationId());
        	break;
        // Kinds with no case, undefined included, give an UNDEFINED Value. Value.sameValue returns
        // false for such values, even when comparing two of them.
        default:
            valueHolder.page = new Value();
            break;
        }

        // The result travels only through valueHolder.page, and the return value is 0 in every
        // case.
        return 0;
    }
    
    @Override
    public int evaluateWithFlag(ClientSession session, PageHolder valueHolder, boolean flag) {
        // The flag is ignored, so this gives exactly what evaluate gives.
        return this.evaluate(session, valueHolder);
    }
}
