package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.Listener;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.Services;
import app.util.StringUtils;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public final class InputFieldItem extends FlowItem implements Listener {
    private StringPair nextConnector;
    // bit flags: 1 = keypad, 2 = speech, 4 = 'R' input, 8 = 'V' input
    private int inputTypes = 0;
    private String message = "";
    private int minLength = 1;
    private int maxLength = 10;
    private String promptFormula = "";
    private ItemHolder promptSlot = new ItemHolder();
    private int promptCol = 1;
    private int promptRow = 0;
    private String initialFormula = "";
    private ItemHolder initialSlot = new ItemHolder();
    private boolean showInitial = false;
    private int entryCol = 1;
    private int entryRow = 0;
    private String allowedValues = "";
    private boolean clearFirst = false;
    private boolean maskInput = false;
    private String promptScreen = "";
    // 0 = alpha, 1 = numeric, 2 = any, 3 = masked, 4 = list of valid values
    private int valType = 2;
    private boolean promptVisible = false;
    private boolean allowOverride = true;
    private boolean overwrite = false;
    private String header = "";
    private boolean stripHeader = false;
    private int leftDigits = 0;
    private int rightDigits = 0;
    private String inputMask = "";
    private boolean matchCase = true;
    private ArrayList<ItemRef> functionKeys = new ArrayList<>(10);

    public InputFieldItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String nextText() {
        if (this.nextConnector == null) {
            return "";
        }
        return this.nextConnector.label;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> args) {
        boolean result = false;
        this.matchCase = false;
        try {
            for (int argIdx = 0; argIdx < args.size(); argIdx++) {
                ArrayList<String> fields = AppDefinition.splitFields(
                    args.get(argIdx),
                    ':'
                );
                if (fields.size() >= 2) {
                    String key = fields.get(0);
                    String val = fields.get(1);
                    if (key.equals("itype")) {
                        for (int i = 0; i < val.length(); i++) {
                            char c = val.charAt(i);
                            switch (c) {
                                case 'K':
                                    this.inputTypes |= 1;
                                    break;
                                case 'R':
                                    this.inputTypes |= 4;
                                    break;
                                case 'S':
                                    this.inputTypes |= 2;
                                    break;
                                case 'V':
                                    this.inputTypes |= 8;
                                    break;
                            }
                        }
                    } else if (key.equals("min")) {
                        this.minLength = Integer.valueOf(val).intValue();
                    } else if (key.equals("max")) {
                        this.maxLength = Integer.valueOf(val).intValue();
                    } else if (key.equals("prompt")) {
                        this.promptFormula = AppDefinition.unquote(val);
                    } else if (key.equals("pcol")) {
                        this.promptCol = Integer.valueOf(val).intValue();
                    } else if (key.equals("prow")) {
                        this.promptRow = Integer.valueOf(val).intValue();
                    } else if (key.equals("init")) {
                        this.initialFormula = AppDefinition.unquote(val);
                    } else if (key.equals("show")) {
                        this.showInitial = AppDefinition.parseYesNo(val, false);
                    } else if (key.equals("ecol")) {
                        this.entryCol = Integer.valueOf(val).intValue();
                    } else if (key.equals("erow")) {
                        this.entryRow = Integer.valueOf(val).intValue();
                    } else if (key.equals("allow")) {
                        this.allowedValues = AppDefinition.unquote(val);
                    } else if (key.equals("clear")) {
                        this.clearFirst = AppDefinition.parseYesNo(val, false);
                    } else if (key.equals("mask")) {
                        this.maskInput = AppDefinition.parseYesNo(val, false);
                    } else if (key.equals("scr")) {
                        this.promptScreen = val;
                    } else if (key.equals("val")) {
                        if (val.equals("A")) {
                            this.valType = 0;
                        }
                        if (val.equals("N")) {
                            this.valType = 1;
                        }
                        if (val.equals("B")) {
                            this.valType = 2;
                        }
                        if (val.equals("M")) {
                            this.valType = 3;
                        }
                        if (val.equals("V")) {
                            this.valType = 4;
                        }
                    } else if (key.equals("aover")) {
                        this.allowOverride = AppDefinition.parseYesNo(val, true);
                    } else if (key.equals("wover")) {
                        this.overwrite = AppDefinition.parseYesNo(val, false);
                    } else if (key.equals("hdr")) {
                        this.header = AppDefinition.unquote(val);
                    } else if (key.equals("strip")) {
                        this.stripHeader = AppDefinition.parseYesNo(val, false);
                    } else if (key.equals("lnum")) {
                        this.leftDigits = Integer.valueOf(val).intValue();
                    } else if (key.equals("rnum")) {
                        this.rightDigits = Integer.valueOf(val).intValue();
                    } else if (key.equals("imask")) {
                        this.inputMask = AppDefinition.unquote(val);
                    } else if (key.equals("mcase")) {
                        this.matchCase = AppDefinition.parseYesNo(val, true);
                    } else if (key.equals("next")) {
                        this.nextConnector = FlowItem.parseConnector(val, "NextConnector");
                    }
                }
            }
            // default to keypad input when no input method was given
            if (this.inputTypes == 0) {
                this.inputTypes = 1;
            }
            result = true;
        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get("LoadingInputFieldItem"));
        }
        return result;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> args) {
        int equalPos;
        ItemRef fkey = new ItemRef();
        for (int argIdx = 0; argIdx < args.size(); argIdx++) {
            String text = args.get(argIdx);
            equalPos = text.indexOf(':');
            if (equalPos >= 1 && equalPos != text.length() - 1) {
                String key = text.substring(0, equalPos).toLowerCase(Locale.US);
                String val = text.substring(equalPos + 1);
                if (key.equals("k")) {
                    try {
                        fkey.key = Integer.valueOf(val).intValue();
                    } catch (Exception ex) {
                        session.addErrorLine(Messages.get("FunctionKeySansNumber"));
                        return false;
                    }
                } else if (key.equals("d")) {
                    fkey.label = AppDefinition.unquote(val);
                } else if (key.equals("od")) {
                    fkey.content = AppDefinition.unquote(val);
                } else if (key.equals("v")) {
                    fkey.source = AppDefinition.unquote(val);
                } else if (key.equals("item")) {
                    fkey.connector = FlowItem.parseConnector(
                        val,
                        String.format("F%d", Integer.valueOf(fkey.key))
                    );
                }
            }
        }
        if (fkey.key < 1 || fkey.key > 10) {
            session.addErrorLine(
                StringUtils.formatInt(Messages.get("FunctionKeyNumberInvaild"), fkey.key)
            );
            return false;
        }
        this.functionKeys.add(fkey);
        return true;
    }

    @Override
    public String getDetail() {
        return this.message;
    }

    private boolean checkMask(ClientSession session, StringBuffer errMsg) {
        boolean result = false;
        boolean isValid = true;
        try {
            int entryIdx = 0;
            for (int maskIdx = 0; maskIdx < this.inputMask.length(); maskIdx++) {
                char c = this.inputMask.charAt(maskIdx);
                switch (c) {
                    case 'A':
                        if (!Character.isLetter(session.entry.charAt(entryIdx))) {
                            errMsg.append(Messages.get("InvalidEntryReEnter"));
                            isValid = false;
                        }
                        break;
                    case 'B':
                        // any character is accepted
                        break;
                    case 'N':
                        if (!Character.isDigit(session.entry.charAt(entryIdx))) {
                            errMsg.append(Messages.get("InvalidEntryReEnter"));
                            isValid = false;
                        }
                        break;
                    default:
                        isValid = false;
                        break;
                }
                if (!isValid) {
                    break;
                }
                entryIdx++;
                if (entryIdx == session.entry.length()) {
                    break;
                }
            }
            result = isValid;
        } catch (Exception ex) {
            errMsg.append(
                StringUtils.formatString(Messages.get("MatchMaskExcpt"), ex.toString())
            );
        }
        return result;
    }

    private boolean isAllowedValue(ClientSession session) {
        try {
            ArrayList<String> list = AppDefinition.splitFields(
                this.allowedValues,
                ','
            );
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).replace('"', ' ').trim().equals(session.entry)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder result = new StringBuilder();
        IntHolder errPos = new IntHolder();
        IntHolder errLen = new IntHolder();
        if (this.inputTypes == 0) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                Messages.get("ValidErr_NoInputMethodSpec")
            );
        }
        if (this.minLength < 0) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                Messages.get("ValidErr_MinLTZero")
            );
        }
        if (this.maxLength < 1) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                Messages.get("ValidErr_MaxLTOne")
            );
        }
        if (this.minLength > -1 && this.maxLength > 0 && this.maxLength < this.minLength) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                Messages.get("ValidErr_MaxLTMin")
            );
        }
        if (!StringUtils.isEmpty(this.promptScreen)) {
            FlowItem prScr = app.items.findByHandle(this.promptScreen);
            if (prScr == null) {
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.formatString(
                        Messages.get("ValidErr_PromptScreenDoesNotExist"),
                        this.promptScreen
                    )
                );
            } else if (!(prScr instanceof ScreenItem)) {
                String[] args = new String[] {
                    this.promptScreen,
                    "Screen"
                };
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.format(Messages.get("ValidErr_PrScrNotScreen"), args)
                );
            }
        }
        if (!StringUtils.isEmpty(this.promptFormula)) {
            int rc = FormulaParser.parseCore(
                app,
                this.promptFormula,
                null,
                this.promptSlot,
                errPos,
                errLen
            );
            if (rc != 0) {
                AppDefinition.appendFormulaError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    Messages.get("FormulaPrompt"),
                    rc,
                    this.promptFormula,
                    errPos.value,
                    errLen.value
                );
            } else if (this.promptSlot.item.getResultType() != Value.TEXT) {
                String[] args = new String[] {
                    Messages.get("FormulaPrompt"),
                    Messages.get("TypeString")
                };
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args)
                );
            }
        }
        if (this.promptRow > 0 && this.entryRow > 0) {
            this.promptVisible = true;
        }
        if (this.promptVisible) {
            if (this.promptRow < 1 || this.promptRow > 80) {
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.formatInt(
                        Messages.get("ValidErr_PromptRowOutOfRange"),
                        80
                    )
                );
            }
            if (this.entryRow < 1 || this.entryRow > 80) {
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.formatInt(
                        Messages.get("ValidErr_EntryRowOutOfRange"),
                        80
                    )
                );
            }
        }
        if (this.promptCol < 1 || this.promptCol > 80) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                StringUtils.formatInt(
                    Messages.get("ValidErr_PromptColOutOfRange"),
                    80
                )
            );
        }
        if (this.entryCol < 1 || this.entryCol > 80) {
            AppDefinition.appendValidationError(
                result,
                context,
                location,
                getTypeName(),
                getLabel(),
                StringUtils.formatInt(
                    Messages.get("ValidErr_EntryColOutOfRange"),
                    80
                )
            );
        }
        if (!StringUtils.isEmpty(this.initialFormula)) {
            int rc = FormulaParser.parseCore(
                app,
                this.initialFormula,
                null,
                this.initialSlot,
                errPos,
                errLen
            );
            if (rc != 0) {
                AppDefinition.appendFormulaError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    Messages.get("FormulaInitialValue"),
                    rc,
                    this.initialFormula,
                    errPos.value,
                    errLen.value
                );
            } else if (this.initialSlot.item.getResultType() != Value.TEXT) {
                String[] args = new String[] {
                    Messages.get("FormulaInitialValue"),
                    Messages.get("TypeString")
                };
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args)
                );
            }
        }
        switch (this.valType) {
            case 1:
                if (this.leftDigits > this.maxLength || this.rightDigits > this.maxLength) {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        Messages.get("ValidErr_NumConstGTMax")
                    );
                } else if (this.leftDigits < 0 || this.rightDigits < 0) {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        Messages.get("ValidErr_NumConstLTZero")
                    );
                } else if (this.leftDigits == 0) {
                    if (this.rightDigits + 1 < this.maxLength) {
                        AppDefinition.appendValidationError(
                            result,
                            context,
                            location,
                            getTypeName(),
                            getLabel(),
                            Messages.get("ValidErr_NumConstDontFit")
                        );
                    }
                } else if (this.rightDigits != 0 && this.leftDigits + this.rightDigits + 1 < this.maxLength) {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        Messages.get("ValidErr_NumConstDontFit")
                    );
                }
                break;
            case 4:
                this.allowedValues = this.allowedValues.trim();
                if (!StringUtils.isEmpty(this.allowedValues)) {
                    this.allowedValues.replace(',', ':');
                    this.allowedValues.replace(';', ':');
                    String[] tokens = StringUtils.splitByChar(this.allowedValues, ',');
                    Vector list = new Vector(
                        StringUtils.lastIndex(tokens, 0) + 1);
                    for (int tIdx = 0; tIdx < tokens.length; tIdx++) {
                        String token = tokens[tIdx];
                        String dup = "";
                        for (int i = 0; i < list.size(); i++) {
                            dup = (String) list.elementAt(i);
                            if (dup.equals(token)) {
                                break;
                            }
                            dup = "";
                        }
                        if (!StringUtils.isEmpty(dup)) {
                            AppDefinition.appendValidationError(
                                result,
                                context,
                                location,
                                getTypeName(),
                                getLabel(),
                                Messages.get("ValidErr_ValidValsHasDups")
                            );
                            break;
                        }
                        list.addElement(token);
                    }
                } else {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        Messages.get("ValidErr_ValidValsNotDef")
                    );
                }
                break;
            case 3:
                this.inputMask = this.inputMask.trim();
                if (!StringUtils.isEmpty(this.inputMask)) {
                    for (int i = 0; i < this.inputMask.length(); i++) {
                        char chr = this.inputMask.charAt(i);
                        if (chr != 'A' && chr != 'N' && chr != 'B') {
                            AppDefinition.appendValidationError(
                                result,
                                context,
                                location,
                                getTypeName(),
                                getLabel(),
                                Messages.get("ValidErr_InputMaskUnrecChars")
                            );
                            break;
                        }
                    }
                } else {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        Messages.get("ValidErr_InputMaskNotDef")
                    );
                }
                break;
        }
        if (!StringUtils.isEmpty(this.header)) {
            if (this.header.length() > this.maxLength) {
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    Messages.get("ValidErr_HeaderLenGTMax")
                );
            } else if (this.header.length() > this.minLength && this.minLength != 0) {
                AppDefinition.appendValidationError(
                    result,
                    context,
                    location,
                    getTypeName(),
                    getLabel(),
                    Messages.get("ValidErr_HeaderLenGTMin")
                );
            }
        }
        ItemHolder iholder = new ItemHolder();
        for (int i = 1; i <= 10; i++) {
            ItemRef fkInput = ItemRef.findByKey(this.functionKeys, i);
            if (fkInput != null) {
                if (!StringUtils.isEmpty(fkInput.content)) {
                    int rc = FormulaParser.parseCore(
                        app,
                        fkInput.content,
                        null,
                        iholder,
                        errPos,
                        errLen
                    );
                    if (rc != 0) {
                        AppDefinition.appendFormulaError(
                            result,
                            context,
                            location,
                            getTypeName(),
                            getLabel(),
                            StringUtils.formatInt(Messages.get("FormulaFunctionKeyDescOverride"), i),
                            rc,
                            fkInput.content,
                            errPos.value,
                            errLen.value
                        );
                    } else if (iholder.item.getResultType() != Value.TEXT) {
                        String[] args = new String[] {
                            StringUtils.formatInt(Messages.get("FormulaFunctionKeyDescOverride"), i),
                            Messages.get("TypeString")
                        };
                        AppDefinition.appendValidationError(
                            result,
                            context,
                            location,
                            getTypeName(),
                            getLabel(),
                            StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args)
                        );
                    } else {
                        fkInput.formula = iholder.item;
                    }
                } else if (StringUtils.isEmpty(fkInput.label)) {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        StringUtils.formatInt(Messages.get("ValidErr_FKeyHasNoDesc"), i)
                    );
                }
                if (!StringUtils.isEmpty(fkInput.source)) {
                    int rc = FormulaParser.parseCore(
                        app,
                        fkInput.source,
                        null,
                        iholder,
                        errPos,
                        errLen
                    );
                    if (rc != 0) {
                        AppDefinition.appendFormulaError(
                            result,
                            context,
                            location,
                            getTypeName(),
                            getLabel(),
                            StringUtils.formatInt(Messages.get("FormulaFunctionKeyVoiceCommand"), i),
                            rc,
                            fkInput.source,
                            errPos.value,
                            errLen.value
                        );
                    } else if (iholder.item.getResultType() != Value.TEXT) {
                        String[] args = new String[] {
                            StringUtils.formatInt(Messages.get("FormulaFunctionKeyVoiceCommand"), i),
                            Messages.get("TypeString")
                        };
                        AppDefinition.appendValidationError(
                            result,
                            context,
                            location,
                            getTypeName(),
                            getLabel(),
                            StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args)
                        );
                    }
                }
                if (StringUtils.isEmpty(fkInput.connector.label)) {
                    AppDefinition.appendValidationError(
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        StringUtils.formatInt(Messages.get("ValidErr_FKeyHasNoAppItem"), i)
                    );
                } else {
                    AppDefinition.validateItemReference(
                        app,
                        result,
                        context,
                        location,
                        getTypeName(),
                        getLabel(),
                        fkInput.connector.label,
                        StringUtils.formatInt(Messages.get("NextItem_FKey"), i),
                        subroutine
                    );
                }
            }
        }
        AppDefinition.validateItemReference(
            app,
            result,
            context,
            location,
            getTypeName(),
            getLabel(),
            nextText(),
            Messages.get("NextItem_Next"),
            subroutine
        );
        return result.toString();
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        ItemHolder tnode = new ItemHolder();
        this.message = StringUtils.formatString("Prompt [{0}];", this.promptFormula);
        if (this.clearFirst) {
            session.clearScreen();
        }
        if (!StringUtils.isEmpty(this.promptScreen)) {
            FlowItem prompt = app.items.findByHandle(this.promptScreen);
            if (!prompt.execute(session, app)) {
                String[] args = new String[] {
                    prompt.getTypeName(),
                    this.promptScreen
                };
                session.addErrorLine(
                    StringUtils.format(Messages.get("ExecuteError2"), args)
                );
                return false;
            }
        }
        if (this.promptSlot.item != null) {
            if (this.promptSlot.item.calculate(session) != 0) {
                session.addErrorLine(
                    StringUtils.formatString(
                        Messages.get("EvalFormulaErr"),
                        Messages.get("FormulaField")
                    )
                );
                return false;
            }
            if (this.promptRow > 0) {
                session.writeText(
                    this.promptRow - 1,
                    this.promptCol,
                    this.promptSlot.item.getText(),
                    '\u0001'
                );
            } else {
                session.writeLines(this.promptSlot.item.getText(), '\u0001');
            }
        }
        session.entryRow = this.entryRow == 0
            ? session.getNextRow()
            : this.entryRow - 1;
        session.entryCol = this.entryCol - 1;
        session.minLength = this.minLength;
        session.maxLength = this.maxLength;
        session.matchCase = this.matchCase;
        session.maskInput = this.maskInput;
        session.inputTypes = this.inputTypes;
        for (int i = 1; i < 11; i++) {
            tnode.item = null;
            ItemRef fkInput = ItemRef.findByKey(this.functionKeys, i);
            if (fkInput == null) {
                session.lines[i - 1] = "";
            } else {
                tnode.item = fkInput.formula;
                if (tnode.item == null) {
                    session.lines[i - 1] = fkInput.label;
                } else if (tnode.item.calculate(session) != 0) {
                    session.addErrorLine(
                        StringUtils.formatString(
                            Messages.get("EvalFormulaErr"),
                            StringUtils.formatInt(Messages.get("FormulaFunctionKeyDescOverride"), i)
                        )
                    );
                    return false;
                } else {
                    session.lines[i - 1] = tnode.item.value.page.text;
                }
            }
        }
        session.lastKey = '\0';
        // repeat the entry until it is accepted or a function key is pressed
        while (true) {
            String entryIn = "";
            session.defaultValue = "";
            if (this.initialSlot.item != null) {
                if (this.initialSlot.item.calculate(session) == 0
                    && this.initialSlot.item.getResultType() == Value.TEXT) {
                    entryIn = this.initialSlot.item.getText();
                    if (this.showInitial) {
                        session.defaultValue = this.initialSlot.item.getText();
                    } else {
                        session.defaultValue = "";
                    }
                }
                if (this.initialSlot.item.getText().length() > this.maxLength) {
                    String[] args = new String[] {
                        this.initialSlot.item.getText(),
                        String.valueOf(this.maxLength)
                    };
                    session.addErrorLine(
                        StringUtils.format(Messages.get("InitialValueTooLong"), args)
                    );
                    return false;
                }
            }
            session.entry = "";
            session.hostInputField(this.valType == 1 ? 2 : 1);
            this.message = this.message + StringUtils.formatString(
                "Field Input Value [{0}];",
                session.entry
            );
            if (session.stopped) {
                return true;
            }
            if (session.cancelled) {
                return true;
            }
            if (!StringUtils.isEmpty(entryIn) && !this.showInitial) {
                if (session.entry.length() == 0) {
                    session.entry = entryIn;
                }
            }
            char keyPressed = session.lastKey;
            if (keyPressed == '\r') {
                if (!checkEntry(session, entryIn)) {
                    continue;
                }
                if (this.overwrite && !StringUtils.isEmpty(this.initialFormula)
                    && !session.entry.equals(session.defaultValue)) {
                    if (this.entryRow == 0) {
                        if (this.maskInput) {
                            session.writeLines(
                                StringUtils.repeatChar('*', session.entry.length()),
                                '\u0001'
                            );
                        } else {
                            session.writeLines(session.entry, '\u0001');
                        }
                    }
                    if (!session.ask(Messages.get("AcceptAndContinue"))) {
                        if (this.clearFirst) {
                            session.clearScreen();
                        }
                        if (this.promptSlot.item != null && this.promptRow == 0
                            && !StringUtils.isEmpty(this.promptSlot.item.getText())) {
                            session.writeLines(
                                this.promptSlot.item.getText(),
                                '\u0001'
                            );
                        }
                        session.entryRow = session.getNextRow();
                        continue;
                    }
                }
                if (!this.overwrite && this.entryRow == 0) {
                    if (this.maskInput) {
                        session.writeLines(
                            StringUtils.repeatChar('*', session.entry.length()),
                            '\u0001'
                        );
                    } else {
                        session.writeLines(session.entry, '\u0001');
                    }
                }
                if (this.stripHeader && !StringUtils.isEmpty(this.header)
                    && session.entry.startsWith(this.header)) {
                    session.entry = session.entry.substring(this.header.length());
                }
                if (session.clientState.properties.containsKey(getLabel())) {
                    session.clientState.properties.remove(getLabel());
                }
                session.clientState.properties.put(getLabel(), session.entry);
                session.clientState.token = nextText();
                return true;
            }
            int fkIdx = -1;
            if (keyPressed != '\0' && Character.isDigit(keyPressed)) {
                fkIdx = Integer.valueOf(String.valueOf(session.lastKey)).intValue();
            }
            if (fkIdx >= 0 && fkIdx <= 9) {
                ItemRef item = ItemRef.findByKey(this.functionKeys, fkIdx + 1);
                if (item != null) {
                    this.message = StringUtils.formatInt("Function Key Pressed [{0}];", item.key);
                    session.clientState.token = item.connector.label;
                    return true;
                }
            }
        }
    }

    private boolean checkEntry(ClientSession session, String initialValue) {
        if (this.valType == 4 && !isAllowedValue(session)) {
            session.logEntry(
                Messages.get("InputNotValidValue_Reenter"),
                Messages.get("InputError")
            );
            return false;
        }
        if (session.entry.length() < this.minLength) {
            session.logEntry(
                Messages.get("InputTooShort_Reenter"),
                Messages.get("InputError")
            );
            return false;
        }
        if (session.entry.length() > this.maxLength) {
            session.logEntry(
                Messages.get("InputTooLong_Reenter"),
                Messages.get("InputError")
            );
            return false;
        }
        StringBuffer errMsg = new StringBuffer();
        switch (this.valType) {
            case 0:
                if (!isAlpha(session)) {
                    session.logEntry(
                        Messages.get("InputNotAlpha_Reenter"),
                        Messages.get("InputError")
                    );
                    return false;
                }
                break;
            case 1:
                if (!checkNumeric(session, errMsg)) {
                    session.logEntry(
                        errMsg.toString(),
                        Messages.get("InputError")
                    );
                    return false;
                }
                break;
            case 3:
                if (!checkMask(session, errMsg)) {
                    session.logEntry(
                        errMsg.toString(),
                        Messages.get("InputError")
                    );
                    return false;
                }
                break;
            default:
                break;
        }
        if (!this.allowOverride && !session.entry.equals(initialValue)) {
            session.logEntry(
                Messages.get("InputNoOverride_Reenter"),
                Messages.get("InputError")
            );
            return false;
        }
        if ((this.minLength > 0 || session.entry.length() > 0)
            && !StringUtils.isEmpty(this.header)
            && !session.entry.startsWith(this.header)) {
            session.logEntry(
                Messages.get("InputHeaderWrong_Reenter"),
                Messages.get("InputError")
            );
            return false;
        }
        return true;
    }

    private boolean checkNumeric(ClientSession session, StringBuffer errMsg) {
        if (session.entry.indexOf(Services.numberSymbols.getMinusSign())
            != session.entry.lastIndexOf(Services.numberSymbols.getMinusSign())) {
            errMsg.append(Messages.get("InputTooManyNegatives_Reenter"));
            return false;
        }
        if (session.entry.indexOf(Services.numberSymbols.getDecimalSeparator())
            != session.entry.lastIndexOf(Services.numberSymbols.getDecimalSeparator())) {
            errMsg.append(Messages.get("InputTooManyDecimals_Reenter"));
            return false;
        }
        try {
            Double.parseDouble(session.entry);
            Double.parseDouble(
                NumberFormat.getInstance().parse(session.entry)
                    .toString()
                    .replaceAll("\\s+", "")
            );
        } catch (Exception ex) {
            errMsg.append(Messages.get("InputNotNumeric_Reenter"));
            return false;
        }
        String value = StringUtils.replace(
            session.entry,
            Character.toString(Services.numberSymbols.getMinusSign()),
            ""
        );
        int pos = value.indexOf(Services.numberSymbols.getDecimalSeparator());
        if (pos == -1) {
            if (value.length() > this.leftDigits) {
                errMsg.append(Messages.get("InputTooManyDigits_Reenter"));
                return false;
            }
        } else {
            String left = value.substring(pos + 1);
            if (value.substring(0, pos).length() > this.leftDigits) {
                errMsg.append(Messages.get("InputTooManyDigits_Reenter"));
                return false;
            }
            if (left.length() > this.rightDigits) {
                errMsg.append(Messages.get("InputTooManyDigits_Reenter"));
                return false;
            }
        }
        return true;
    }

    private boolean isAlpha(ClientSession session) {
        for (int i = 0; i < session.entry.length(); i++) {
            if (!Character.isLetter(session.entry.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTypeName() {
        return "InputField";
    }
}
