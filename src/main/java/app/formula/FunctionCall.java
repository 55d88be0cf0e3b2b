package app.formula;

import android.util.Base64;

import app.cache.list.RepositoryFile;
import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.engine.AppDefinition;
import app.flow.step.RecordSet;
import app.flow.step.VariableValue;
import app.login.ClientSession;
import app.login.UserRole;
import app.marker.Messages;
import app.marker.Marker;
import app.scanner.FileStorage;
import app.util.CharValue;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.MathUtil;
import app.util.NumberFormatter;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.SessionHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A function call or a parenthesised expression within a formula.
 * Part kinds (precedence): 1 text literal, 2 number literal, 4/5 field reference,
 * 6 system variable, 7 function call.
 * Data types (flags, Value.type): 1 text, 2 number, 3 date.
 * Operators (position): 1 +, 2 -, 3 *, 4 /, 5 %, 6 =, 7 <>, 8 <, 9 >, 10 <=, 11 >=, 12 and.
 */
public final class FunctionCall extends Formula implements Marker
{
    public FunctionName function = FunctionName.undefined;
    public ArrayList<Formula> parts;
    public FunctionCall parent;
    public boolean hasVariable;
    public boolean wrapped;
    private AppConfigDataSource configLookup = null;
    private static Locale usLocale = Locale.US;
    private static String notFoundMessage = "String not found in {0} collection: [{1}]";
    private boolean evalFlag;

    public FunctionCall()
    {
        precedence = 7;
        function = FunctionName.data;
        parts = new ArrayList<Formula>();
        hasVariable = false;
        wrapped = false;
        evalFlag = false;
    }

    protected static FunctionCall parseFunction(String label)
    {
        FunctionCall result = new FunctionCall();
        result.function = FunctionName.undefined;
        result.flags = 0;
        label = label.toUpperCase(Locale.US);
        for (FunctionName f : FunctionName.values())
        {
            if (label.equalsIgnoreCase(f.getLabel()))
            {
                result.function = f;
                break;
            }
        }
        return (result);
    }

    protected int addArgument(AppDefinition awd, Formula expr, String language, String principal)
    {
        try
        {
            switch(expr.precedence)
            {
                case 2:
                    expr.flags = 2;
                    ((FormulaLiteral)expr).number = NumberFormatter.parseDefault(language);
                    parts.add(expr);
                    break;
                case 1:
                    ((FormulaLiteral)expr).text = language;
                    expr.flags = 1;
                    parts.add(expr);
                    break;
                case 7:
                {
                    FunctionCall function = new FunctionCall();
                    function = (FunctionCall)expr;
                    switch(function.function)
                    {
                        case data:
                        {
                            SessionHolder sessionHolder = new SessionHolder();
                            sessionHolder.session = function;
                            int resultData = FunctionCall.reduceArithmetic(sessionHolder);
                            function = sessionHolder.session;
                            if (resultData != 0) return(resultData);
                            break;
                        }
                        case Calc:
                            if (function.parts.size() != 3)
                            {
                                return(18);
                            }
                            function.flags = function.parts.get(0).flags;
                            break;
                        case Char:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case DateDiff:
                            if (function.parts.size() != 2)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case DayOfWeek:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case FileExists:
                            if (function.parts.size() != 1)
                            {
                                return (18);
                            }
                            function.flags = 2;
                            break;
                        case FmtTable:
                            if (function.parts.size() != 1 && function.parts.size() != 3)
                            {
                                return(18);
                            }
                            if (function.parts.get(0).precedence != 5)
                            {
                                return(19);
                            }
                            function.flags = 1;
                            break;
                        case Format:
                            if (function.parts.size() == 1)
                            {
                                if (function.parts.get(0).flags == 1)
                                {
                                    return (18);
                                }
                            }
                            else
                            {
                                if (function.parts.size() == 0 || function.parts.size() > 3)
                                {
                                    return (18);
                                }
                            }
                            function.flags = 1;
                            break;
                        case FormatDateStr:
                            if (function.parts.size() != 3 && function.parts.size() != 4)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case GetKeyedValue:
                            if (function.parts.size() != 2)
                            {
                                return (18);
                            }
                            function.flags = 1;
                            break;
                        case GetConfigValue:
                            if (function.parts.size() != 2)
                            {
                                return (18);
                            }
                            function.flags = 1;
                            break;
                        case IfElse:
                            if (function.parts.size() != 3)
                            {
                                return(18);
                            }
                            function.flags = function.parts.get(1).flags;
                            break;
                        case IsAlpha:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case IsDate:
                            if (function.parts.size() != 2)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case IsDigit:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case IsNumber:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case IsUserInOrgUnit:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case IsUserInRole:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case LastPositionOf:
                            if (function.parts.size() != 2)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case Length:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case PositionOf:
                            if (function.parts.size() != 2)
                            {
                                return(18);
                            }
                            function.flags = 2;
                            break;
                        case RepositoryFile:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case Replace:
                            if (function.parts.size() != 3)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case StrToDate:
                            if (function.parts.size() == 1)
                            {
                                Formula thisExpr = function.parts.get(0);
                                if (thisExpr.precedence != 6)
                                {
                                    return (18);
                                }
                                SystemVariable systemVariable = (SystemVariable) thisExpr;
                                if ((systemVariable.kind != SystemVariableKind.Date) && (systemVariable.kind != SystemVariableKind.UtcDate))
                                {
                                    return (18);
                                }
                            }
                            else
                            {
                                if (function.parts.size() != 2)
                                {
                                    return (18);
                                }
                            }
                            function.flags = 3;
                            break;
                        case SubStr:
                            if (function.parts.size() < 2)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case Text:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case ToLower:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case ToUpper:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case Trim:
                        case TrimLeft:
                        case TrimRight:
                            if (function.parts.size() == 0)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case Val:
                            if (function.parts.size() == 0 || function.parts.size() > 2)
                            {
                                return (18);
                            }
                            function.flags = 2;
                            break;
                        case GenerateGUID:
                            if (function.parts.size() != 0)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        case EncodeXML:
                        case DecodeBase64:
                        case EncodeBase64:
                            if (function.parts.size() != 1)
                            {
                                return(18);
                            }
                            function.flags = 1;
                            break;
                        default:
                            break;
                    }
                    // either reduce the always known arguments
                    // (like 3 * 4) into just one atom, or carry
                    // the function as an additional argument list
                    if (function.isPlainFunction())
                    {
                        PageHolder reducedPageHolder = new PageHolder();
                        int result = function.evaluate(null, reducedPageHolder);
                        if (result != 0) return(result);
                        FormulaLiteral replace = new FormulaLiteral();
                        replace.flags = function.flags;
                        replace.position = function.position;
                        replace.length = function.length;
                        switch(replace.flags)
                        {
                            case 1:
                                replace.text = reducedPageHolder.page.text;
                                replace.precedence = 1;
                                break;
                            case 2:
                                replace.number = reducedPageHolder.page.number;
                                replace.precedence = 2;
                                break;
                            case 3:
                                replace.date = reducedPageHolder.page.date;
                                replace.precedence = 3;
                                break;
                        }
                        parts.add(replace);
                        expr = replace;
                    }
                    else
                    {
                        parts.add(function);
                        hasVariable = true;
                    }
                    break;
                }
                case 6:
                {
                    SystemVariable sysVar = (SystemVariable)expr;
                    sysVar.parse(language);
                    if (sysVar.kind == SystemVariableKind.undefined)
                    {
                        return(7);
                    }
                    parts.add(sysVar);
                    hasVariable = true;
                    break;
                }
                case 4:
                case 5:
                {
                    FieldReferenceOperand fieldOperand = (FieldReferenceOperand)expr;
                    int result = fieldOperand.bind(awd, language, principal);
                    if (result != 0) return(result);
                    parts.add(expr);
                    hasVariable = true;
                    break;
                }
            }
            // after adding any argument clause, do the appropriate
            // argument comparison, as per-function
            switch(function)
            {
                case data:
                    if (parts.size() > 1)
                    {
                        // the part before the new one takes the priority of the operator in front of the new part
                        switch(expr.position)
                        {
                            case 1:
                            case 2:
                                parts.get(parts.size() - 2).sourceIndex = 4;
                                return(0);
                            case 3:
                            case 4:
                            case 5:
                                parts.get(parts.size() - 2).sourceIndex = 5;
                                return(0);
                            case 6:
                            case 7:
                                parts.get(parts.size() - 2).sourceIndex = 2;
                                return(0);
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                parts.get(parts.size() - 2).sourceIndex = 3;
                                return(0);
                            case 12:
                                parts.get(parts.size() - 2).sourceIndex = 1;
                                return(0);
                            case 13:
                                parts.get(parts.size() - 2).sourceIndex = 0;
                                return(0);
                            default:
                                return(10);
                        }
                    }
                    return(0);
                case Calc:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags == 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1)
                            {
                                FormulaLiteral section = (FormulaLiteral)expr;
                                if (section.text.length() != 1) return(26);
                                char c = section.text.charAt(0);
                                if ((c != '+') && (c != '-') && (c != '*') && (c != '/') && (c != '%'))
                                    return(10);
                                if (parts.get(0).flags == 3)
                                {
                                    // cannot * / %, but can + -
                                    if ((c != '+') && (c != '-')) return(2);
                                }
                            }
                            return(0);
                        case 3:
                            if (expr.flags != 2) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case Char:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 2) return(19);
                            if (expr.precedence == 2)
                            {
                                double n = ((FormulaLiteral)expr).number;
                                // numbers must be an integer in the 0..65535 range
                                if (n != (int)n)
                                {
                                    return(41);
                                }
                                if (n < 0 || n > 65535)
                                {
                                    return(40);
                                }
                            }
                            this.flags = 1;
                            return(0);
                        default:
                            return(18);
                    }
                case DateDiff:
                    switch(parts.size())
                    {
                        case 1:
                        case 2:
                            if (expr.flags != 3)
                            {
                                if ((expr.precedence == 6) &&
                                        (((SystemVariable)expr).kind == SystemVariableKind.Date ||
                                        (((SystemVariable)expr).kind == SystemVariableKind.UtcDate)))
                                {
                                    return(0);
                                }
                                return (19);
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case DayOfWeek:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 3) return(19);
                            break;
                        default:
                            return(18);
                    }
                    this.flags = 2;
                    return(0);
                case FileExists:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1) {
                                FormulaLiteral lit = (FormulaLiteral)expr;
                                lit.text = lit.text.trim();
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case FmtTable:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.precedence != 5) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 3:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case Format:
                    switch(parts.size())
                    {
                        case 1:
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 3:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case FormatDateStr:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1)
                            {
                                FormulaLiteral section = (FormulaLiteral)expr;
                                section.text = section.text.replace('Y', 'y');
                                section.text = section.text.replace('m', 'M');
                                section.text = section.text.replace('D', 'd');
                                section.text = StringUtils.replace(section.text, "", "yyyy");
                                section.text = StringUtils.replace(section.text, "", "yy");

                                if (parts.get(0).precedence == 1)
                                {
                                    FormulaLiteral lit = (FormulaLiteral)parts.get(0);

                                    if (section.text.toUpperCase(Locale.US).equals(""))
                                    {
                                        // check for 5 or 6-digit string parts
                                        for (int i = 0; i < lit.text.length(); ++i)
                                        {
                                            if (!Character.isDigit(lit.text.charAt(i)))
                                            {
                                                return(24);
                                            }
                                        }

                                        if (lit.text.length() != 5 && lit.text.length() != 6)
                                        {
                                            return(24);
                                        }
                                        return(0);
                                    }

                                    if (section.text.indexOf("") == -1)
                                    {
                                        hasVariable = true;
                                    }
                                    return(0);
                                }
                            }
                            return(0);
                        case 3:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 4:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case GetKeyedValue:
                    if (parts.size() <= 2) {
                        if (expr.flags != 1) return(19);
                        return(0);
                    }
                    return (18);
                case GetConfigValue:
                    if (parts.size() <= 2) {
                        if (expr.flags != 1) return (19);
                        return(0);
                    }
                    return (18);
                case IfElse:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 2) return(19);
                            return(0);
                        case 2:
                            if (expr.flags == 0) return(19);
                            return(0);
                        case 3:
                            if (expr.flags != parts.get(1).flags) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case IsAlpha:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case IsDate:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1)
                            {
                                FormulaLiteral section = (FormulaLiteral)expr;
                                section.text = section.text.replace('Y', 'y');
                                section.text = section.text.replace('m', 'M');
                                section.text = section.text.replace('D', 'd');
                                section.text = StringUtils.replace(section.text, "", "yyyy");
                                section.text = StringUtils.replace(section.text, "", "yy");
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case IsDigit:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case IsNumber:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case IsUserInOrgUnit:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case IsUserInRole:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case LastPositionOf:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case Length:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case PositionOf:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case RepositoryFile:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case Replace:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 3:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case StrToDate:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1)
                            {
                                FormulaLiteral section = (FormulaLiteral)expr;
                                section.text = section.text.replace('Y', 'y');
                                section.text = section.text.replace('m', 'M');
                                section.text = section.text.replace('D', 'd');
                                section.text = StringUtils.replace(section.text, "", "yyyy");
                                section.text = StringUtils.replace(section.text, "", "yy");
                                if (parts.get(0).precedence == 1)
                                {
                                    FormulaLiteral lit = (FormulaLiteral)parts.get(0);
                                    if (section.text.toUpperCase(Locale.US).equals(""))
                                    {
                                        // check for 5 or 6-digit string parts
                                        for (int i = 0; i < lit.text.length(); ++i)
                                        {
                                            if (!Character.isDigit(lit.text.charAt(i)))
                                            {
                                                return(24);
                                            }
                                        }

                                        if (lit.text.length() != 5 && lit.text.length() != 6)
                                        {
                                            return(24);
                                        }
                                        return(0);
                                    }

                                    if (section.text.indexOf("") == -1)
                                    {
                                        hasVariable = true;
                                    }
                                    return(0);
                                }
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case SubStr:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                        case 3:
                            if (expr.flags != 2) return(19);
                            if (expr.precedence == 2)
                            {
                                FormulaLiteral thisLiteral = (FormulaLiteral)expr;
                                if (thisLiteral.number < 1)
                                {
                                    return(40);
                                }
                                if (thisLiteral.number != (int)thisLiteral.number)
                                {
                                    return(41);
                                }
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case Text:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 2 && expr.flags != 1)
                                return(19);
                            if (expr.precedence == 2)
                            {
                                FormulaLiteral thisLiteral = (FormulaLiteral)expr;
                                if (thisLiteral.number != (int)thisLiteral.number)
                                {
                                    return(41);
                                }
                                if (thisLiteral.number < 1)
                                {
                                    return(40);
                                }
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case ToLower:
                case ToUpper:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case Trim:
                case TrimLeft:
                case TrimRight:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            if (expr.precedence == 1)
                            {
                                FormulaLiteral lit = (FormulaLiteral)expr;
                                if (lit.text.length() != 1) return(26);
                            }
                            return(0);
                        default:
                            return(18);
                    }
                case Val:
                    switch(parts.size())
                    {
                        case 1:
                            if (expr.flags != 1) return(19);
                            return(0);
                        case 2:
                            if (expr.flags != 1) return(19);
                            return(0);
                        default:
                            return(18);
                    }
                case GenerateGUID:
                    // takes no arguments at all
                    break;
                case EncodeXML:
                case DecodeBase64:
                case EncodeBase64:
                    if (parts.size() == 1) {
                        if (expr.flags != 1) return(19);
                        return(0);
                    }
                    break;
                default:
                    return(0);
            }
            return(18);
        }
        catch (Exception e)
        {
            return(44);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        if (function == FunctionName.data)
        {
            if (wrapped)
                result.append("(");
        }
        else
            result.append(function.getLabel() + "(");
        if (parts.size() > 0)
            result.append(parts.get(0).toString());
        for (int i = 1; i < parts.size(); i++)
        {
            if (function != FunctionName.data)
                result.append(",");
            else
            {
                Formula thisExpression = parts.get(i);
                switch(thisExpression.position)
                {
                    case 1:
                        result.append("+");
                        break;
                    case 2:
                        result.append("-");
                        break;
                    case 3:
                        result.append("*");
                        break;
                    case 4:
                        result.append("/");
                        break;
                    case 5:
                        result.append("%");
                        break;
                    case 6:
                        result.append("=");
                        break;
                    case 7:
                        result.append("<>");
                        break;
                    case 8:
                        result.append("<");
                        break;
                    case 9:
                        result.append(">");
                        break;
                    case 10:
                        result.append("<=");
                        break;
                    case 11:
                        result.append(">=");
                        break;
                    case 12:
                        result.append(" and ");
                        break;
                    case 13:
                        result.append("");
                        break;
                    default:
                        break;
                }
            }
            result.append(parts.get(i).toString());
        }
        if (function == FunctionName.data)
        {
            if (wrapped)
                result.append(")");
        }
        else
            result.append(")");
        return (result.toString());
    }

    @Override
    public int evaluate(ClientSession cs, PageHolder command)
        throws Exception
    {
        int retCode;
        String result = "";
        double dRes = 1.0;
        String temp;

        PageHolder childPageHolder1 = new PageHolder();
        PageHolder childPageHolder2 = new PageHolder();
        command.page = new Value();
        Formula arg1 = null;
        if (parts.size() > 0) arg1 = parts.get(0);

        switch(function)
        {
            case data:
            {
                Value[] values = new Value[parts.size()];
                int iii = 0;
                for (int i = 0; i < parts.size(); i++)
                {
                    Formula thisExpr = parts.get(i);
                    PageHolder pageHolder = new PageHolder();

                    retCode = thisExpr.evaluateWithFlag(cs, pageHolder, this.evalFlag);
                    values[iii] = pageHolder.page;

                    if (retCode != 0) return(retCode);
                    iii++;
                }

                // carry out the calculation by operator priority
                // and build up the resulting value in argA
                ValueTemplate argA;

                switch(values[0].type)
                {
                    case 1:
                        argA = new ValueTemplate(values[0].text, arg1.position, arg1.sourceIndex);
                        break;
                    case 2:
                        argA = new ValueTemplate(values[0].number, arg1.position, arg1.sourceIndex);
                        break;
                    case 3:
                        argA = new ValueTemplate(values[0].date, arg1.position, arg1.sourceIndex);
                        break;
                    default:
                        throw new Exception("Part type not defined.");
                }

                ValueTemplate argB;
                Stack<ValueTemplate> stack;
                int imark;
                if (parts.size() > 1)
                {
                    stack = new Stack<ValueTemplate>();
                    Formula thisArg = parts.get(1);
                    switch(thisArg.flags)
                    {
                        case 1:
                            argB = new ValueTemplate(values[1].text, thisArg.position, thisArg.sourceIndex);
                            break;
                        case 2:
                            argB = new ValueTemplate(values[1].number, thisArg.position, thisArg.sourceIndex);
                            break;
                        case 3:
                            argB = new ValueTemplate(values[1].date, thisArg.position, thisArg.sourceIndex);
                            break;
                        default:
                            throw new Exception("Part type not defined.");
                    }
                    imark = 1;
                }
                else
                {
                    argB = new ValueTemplate();
                    imark = 1;
                    stack = null;
                }

                while (imark < parts.size())
                {
                    // find the highest-priority operator following
                    while (argB.length > argA.length)
                    {
                        argA.offset = argB.offset;
                        stack.push(argA);
                        argA = argB;
                        Formula thisArg = parts.get(++imark);
                        switch(thisArg.flags)
                        {
                            case 1:
                                argB = new ValueTemplate(values[imark].text, thisArg.position, thisArg.sourceIndex);
                                break;
                            case 2:
                                argB = new ValueTemplate(values[imark].number, thisArg.position, thisArg.sourceIndex);
                                break;
                            case 3:
                                argB = new ValueTemplate(values[imark].date, thisArg.position, thisArg.sourceIndex);
                                break;
                        }
                    }
                    switch(argA.type)
                    {
                        // text
                        case 1:
                            switch(argB.offset)
                            {
                                case 1:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            argA.text = argA.text + argB.text;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 2:
                                    // text - anything not allowed
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                        case 3:
                                            return(2);
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    return(2);
                                // comparisons of two texts result in a number as boolean
                                case 6:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.equals(argB.text))
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 7:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.equals(argB.text))
                                                argA.number = 0.0;
                                            else
                                                argA.number = 1.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 8:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.compareTo(argB.text) < 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 9:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.compareTo(argB.text) > 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 10:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.compareTo(argB.text) <= 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 11:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            if (argA.text.compareTo(argB.text) >= 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 12:
                                case 13:
                                    return(2);
                                default:
                                    break;
                            }
                            break;

                        // arithmetic is allowed with numbers
                        case 2:
                            switch(argB.offset)
                            {
                                case 1:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            argA.number += argB.number;
                                            break;
                                        case 3:
                                            // number + date: add the number as days to the date
                                            int addNumDays = (int)(argA.number);
                                            argA.date = DateUtils.addDays(argB.date, addNumDays);
                                            argA.type = 3;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            argA.number -= argB.number;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 3:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            argA.number = MathUtil.round(argA.number * argB.number, 5);
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 4:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argB.number == 0.0)
                                            {
                                                // division by zero
                                                return(36);
                                            }
                                            argA.number /= argB.number;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 5:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argB.number == 0.0)
                                            {
                                                // modulo by zero
                                                return(37);
                                            }
                                            argA.number %= argB.number;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 6:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number == argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 7:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number != argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 8:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number < argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 9:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number > argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 10:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number <= argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 11:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            if (argA.number >= argB.number)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 12:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(2);
                                        case 2:
                                            if (argA.number != 0.0 && argB.number != 0.0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            break;
                                        case 3:
                                            return(2);
                                    }
                                    break;
                                case 13:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(2);
                                        case 2:
                                            if (argA.number == 0.0 && argB.number == 0.0)
                                                argA.number = 0.0;
                                            else
                                                argA.number = 1.0;
                                            break;
                                        case 3:
                                            return(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        // date arithmetic and comparison
                        case 3:
                            switch(argB.offset)
                            {
                                case 1:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            // date + number: add the number as days
                                            int addNumDays = (int)argB.number;
                                            argA.date = DateUtils.addDays(argA.date, addNumDays);
                                            break;
                                        case 3:
                                            return(20);
                                    }
                                    break;
                                case 2:
                                    switch(argB.type)
                                    {
                                        case 1:
                                            return(20);
                                        case 2:
                                            int subNumDays = 0 - (int)argB.number;
                                            argA.date = DateUtils.addDays(argA.date, subNumDays);
                                            break;
                                        case 3:
                                            // date - date gives the number of days between them
                                            argA.number = DateUtils.daysBetween(argA.date, argB.date);
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    return(2);
                                case 6:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) == 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) != 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 8:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) < 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 9:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) > 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 10:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) <= 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 11:
                                    switch(argB.type)
                                    {
                                        case 1:
                                        case 2:
                                            return(20);
                                        case 3:
                                            if (DateUtils.compareDates(argA.date, argB.date) >= 0)
                                                argA.number = 1.0;
                                            else
                                                argA.number = 0.0;
                                            argA.type = 2;
                                            break;
                                    }
                                    break;
                                case 12:
                                case 13:
                                    return(2);
                                default:
                                    break;
                            }
                            break;
                    }
                    if (stack.size() > 0)
                    {
                        if (stack.peek().length >= argB.length)
                        {
                            // data on stack are smaller or equal - take topmost from stack
                            // and combine it with the currently evaluated expression
                            ValueTemplate topOfStack = stack.pop();
                            argA.offset = topOfStack.offset;
                            argA.length = argB.length;
                            argB = argA;
                            argA = topOfStack;
                            continue;
                        }
                    }
                    argA.length = argB.length;
                    if (++imark < parts.size())
                    {
                        Formula thisArg = parts.get(imark);
                        switch(thisArg.flags)
                        {
                            case 1:
                                argB = new ValueTemplate(values[imark].text, thisArg.position, thisArg.sourceIndex);
                                break;
                            case 2:
                                argB = new ValueTemplate(values[imark].number, thisArg.position, thisArg.sourceIndex);
                                break;
                            case 3:
                                argB = new ValueTemplate(values[imark].date, thisArg.position, thisArg.sourceIndex);
                                break;
                        }
                    }
                }
                switch(argA.type)
                {
                    case 1:
                        command.page = new Value(argA.text);
                        break;
                    case 2:
                        command.page = new Value(MathUtil.round(argA.number, 20));
                        break;
                    case 3:
                        command.page = new Value(argA.date);
                        break;
                }

                if (this.flags == 0)
                {
                    this.flags = argA.type;
                }
                break;
            }
            case Calc:
            {
                retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() != 1) return(10);
                int mappedOperator;
                switch(childPageHolder2.page.text.charAt(0))
                {
                    case '+':
                        mappedOperator = 1;
                        break;
                    case '-':
                        mappedOperator = 2;
                        break;
                    case '*':
                        mappedOperator = 3;
                        break;
                    case '/':
                        mappedOperator = 4;
                        break;
                    case '%':
                        mappedOperator = 5;
                        break;
                    default:
                        return(10);
                }
                FunctionCall calcFunction = new FunctionCall();
                calcFunction.parts.add(parts.get(0));
                calcFunction.parts.add(parts.get(2));
                calcFunction.parts.get(1).position = mappedOperator;
                retCode = calcFunction.evaluateWithFlag(cs, command, this.evalFlag);
                if (retCode != 0) return(retCode);
                break;
            }
            case Char:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                double code = childPageHolder1.page.number;
                if (code < 0 || code > 65535)
                {
                    return(40);
                }
                if (code != (int)code)
                {
                    return(41);
                }
                command.page = new Value(String.valueOf((char)(int)code));
                break;
            }
            case DateDiff:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                int iRes = DateUtils.compareDates(childPageHolder1.page.date, childPageHolder2.page.date);
                if (iRes == 0)
                {
                    command.page = new Value(0.0);
                }
                else if (iRes < 0)
                {
                    int i = DateUtils.daysBetween(childPageHolder2.page.date, childPageHolder1.page.date);
                    command.page = new Value(i);
                }
                else
                {
                    int i = DateUtils.daysBetween(childPageHolder1.page.date, childPageHolder2.page.date);
                    command.page = new Value(i);
                }
                break;
            }
            case DayOfWeek:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                command.page = new Value(DateUtils.dayOfWeek(childPageHolder1.page.date));
                break;
            }
            case FileExists:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return (retCode);
                childPageHolder1.page.text = childPageHolder1.page.text.trim();
                if (childPageHolder1.page.text.length() == 0) {
                    command.page = new Value(0.0);
                    break;
                }
                String ffPath = StringUtils.replace(childPageHolder1.page.text, "\\", "/");
                boolean found;

                String fcParentFolder = FileStorage.getLocationDir(StorageLocation.REPOSITORY, cs);
                if (ffPath.startsWith(fcParentFolder)) {
                    found = FileStorage.fileExists(ffPath.substring(fcParentFolder.length()), StorageLocation.REPOSITORY);
                }
                else {
                    // Assume local file
                    String fcLocalfolder = FileStorage.getLocationDir(StorageLocation.LOCAL, cs);
                    if (ffPath.startsWith(fcLocalfolder))
                    {
                        ffPath = ffPath.substring(fcLocalfolder.length());
                    }

                    found = FileStorage.fileExists(ffPath, StorageLocation.LOCAL);
                }

                command.page = new Value(found ? dRes : 0.0);
                break;
            }
            case FmtTable:
            {
                if (arg1.precedence != 5)
                {
                    return(19);
                }
                StringHolder errorResult = new StringHolder();
                StringHolder fmResult = new StringHolder();
                ObjectHolder ohRecordset = new ObjectHolder();
                FieldReferenceOperand referenceArg1 = (FieldReferenceOperand)arg1;
                String tableName = referenceArg1.itemName;
                if (!StringUtils.isEmpty(referenceArg1.fieldName))
                    tableName += String.valueOf('.') + referenceArg1.fieldName;
                RecordSet modelRecordset = RecordSet.lookupRecordSet(cs, tableName, ohRecordset, errorResult);
                if (modelRecordset == null)
                {
                    return(4);
                }

                if (!StringUtils.isEmpty(errorResult.value)) return(4);

                if (modelRecordset.isOpen())
                {
                    retCode = readRecordSet(cs, modelRecordset, fmResult);
                    if (retCode != 0) return(retCode);

                    command.page = new Value(fmResult.value);
                }
                else
                {
                    command.page = new Value("");
                }
                break;
            }
            case Format:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                IntHolder fmlLength = new IntHolder(0);
                CharValue fmlAlignment = new CharValue('L');
                StringHolder fmlPattern = new StringHolder();
                switch(childPageHolder1.page.type)
                {
                    case 1:
                    {
                        // text: the second parameter is the padding specification
                        retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode != 0) return(retCode);
                        if (childPageHolder2.page.text.length() == 0) return(23);
                        retCode = parsePadSpec(childPageHolder2.page.text, fmlLength, fmlAlignment, fmlPattern);
                        if (retCode != 0) return(retCode);
                        if (fmlLength.value > childPageHolder1.page.text.length())
                        {
                            int leftPadLength;
                            int rightPadLength;
                            switch(fmlAlignment.code)
                            {
                                case 'C':
                                case 'c':
                                    leftPadLength = (fmlLength.value - childPageHolder1.page.text.length()) / 2;
                                    rightPadLength = fmlLength.value - childPageHolder1.page.text.length() - leftPadLength;
                                    break;
                                case 'L':
                                case 'l':
                                    leftPadLength = 0;
                                    rightPadLength = fmlLength.value - childPageHolder1.page.text.length();
                                    break;
                                case 'R':
                                case 'r':
                                    leftPadLength = fmlLength.value - childPageHolder1.page.text.length();
                                    rightPadLength = 0;
                                    break;
                                default:
                                    leftPadLength = 0;
                                    rightPadLength = 0;
                                    break;
                            }
                            if (fmlPattern.value.length() == 1)
                            {
                                // for this simple case, do it old-fashioned
                                command.page = new Value(childPageHolder1.page.text);
                                if (leftPadLength > 0) command.page.text = StringUtils.padLeftChar(command.page.text, fmlLength.value - rightPadLength, fmlPattern.value.charAt(0));
                                if (rightPadLength > 0) command.page.text = StringUtils.padRightChar(command.page.text, fmlLength.value, fmlPattern.value.charAt(0));
                            }
                            else
                            {
                                StringBuffer sb = new StringBuffer(fmlLength.value + fmlPattern.value.length());
                                if (leftPadLength > 0)
                                {
                                    int repeats = leftPadLength / fmlPattern.value.length();
                                    int remainder = leftPadLength - fmlPattern.value.length() * repeats;
                                    for (int k = 0; k < repeats; k++) sb.append(fmlPattern.value);
                                    if (remainder > 0) sb.append(fmlPattern.value.substring(0, remainder));
                                }
                                sb.append(childPageHolder1.page.text);
                                if (rightPadLength > 0)
                                {
                                    int repeats = rightPadLength / fmlPattern.value.length();
                                    int remainder = rightPadLength - fmlPattern.value.length() * repeats;
                                    for (int k = 0; k < repeats; k++) sb.append(fmlPattern.value);
                                    if (remainder > 0) sb.append(fmlPattern.value.substring(0, remainder));
                                }
                                command.page = new Value(sb.toString());
                            }
                        }
                        else
                        {
                            // strip to specified length, no padding or alignment needed
                            command.page = new Value(childPageHolder1.page.text.substring(0, fmlLength.value));
                        }
                        break;
                    }
                    case 2:
                    {
                        // number: optional format and locale parameters
                        Locale locOption = Locale.US;
                        if (parts.size() == 3)
                        {
                            PageHolder localePageHolder = new PageHolder();
                            retCode = parts.get(2).evaluateWithFlag(cs, localePageHolder, this.evalFlag);
                            if (retCode != 0) return(retCode);
                            if (localePageHolder.page.text.equalsIgnoreCase(""))
                            {
                                locOption = usLocale;
                            }
                            else if (localePageHolder.page.text.equalsIgnoreCase(""))
                            {
                                locOption = Locale.getDefault();
                            }
                            else
                            {
                                return(47);
                            }
                        }

                        retCode = parts.get(0).evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                        if (retCode != 0) return(retCode);
                        if (parts.size() == 1)
                        {
                            command.page = new Value(NumberFormatter.formatPlain(childPageHolder1.page.number, locOption));
                            // This trims trailing zeros
                            // if the number contains a decimal point
                            if (command.page.text.indexOf(Services.numberSymbols.getDecimalSeparator()) > -1)
                            {
                                command.page.text = StringUtils.trimTrailing(command.page.text, '0');
                                command.page.text = StringUtils.trimTrailing(
                                        command.page.text, Services.numberSymbols.getDecimalSeparator());
                            }
                            break;
                        }
                        retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode != 0) return(retCode);
                        int fmtLen = childPageHolder2.page.text.length();
                        switch(fmtLen)
                        {
                            case 1:
                                if (childPageHolder2.page.text.equalsIgnoreCase(""))
                                {
                                    command.page = new Value(NumberFormatter.formatPlain(childPageHolder1.page.number / 3600.0, locOption));
                                    return(0);
                                }
                                if (childPageHolder2.page.text.equalsIgnoreCase(""))
                                {
                                    command.page = new Value(NumberFormatter.formatPlain(childPageHolder1.page.number / 60.0, locOption));
                                    return(0);
                                }
                                break;
                            case 2:
                                if (childPageHolder2.page.text.equalsIgnoreCase(""))
                                {
                                    int i = (int)Math.floor(childPageHolder1.page.number / 3600.0);
                                    double d = childPageHolder1.page.number % 3600.0 / 60.0;
                                    command.page = new Value(NumberFormatter.formatPlain(i, locOption) + ":");
                                    if (d < 10.0) { command.page.text = command.page.text + "0"; }
                                    command.page.text = command.page.text + NumberFormatter.formatPlain(d, locOption);
                                    return(0);
                                }
                                if (childPageHolder2.page.text.equalsIgnoreCase(""))
                                {
                                    int i = (int)Math.floor(childPageHolder1.page.number / 60.0);
                                    double d = childPageHolder1.page.number % 60.0;
                                    temp = NumberFormatter.formatPlain(i, locOption);
                                    if (temp.length() < 2) temp = StringUtils.padLeftChar(temp, 2, '0');
                                    command.page = new Value(temp + ":");
                                    if (d < 10.0) { command.page.text = command.page.text + "0"; }
                                    command.page.text = command.page.text + NumberFormatter.formatPlain(d, locOption);
                                    return(0);
                                }
                                break;
                            case 3:
                                if (childPageHolder2.page.text.equalsIgnoreCase(""))
                                {
                                    int i = (int)Math.floor(childPageHolder1.page.number / 3600.0);
                                    int m = (int)Math.floor(childPageHolder1.page.number % 3600.0 / 60.0);
                                    double d = childPageHolder1.page.number % 60.0;
                                    temp = NumberFormatter.formatPlain(m, locOption);
                                    if (temp.length() < 2) temp = StringUtils.padLeftChar(temp, 2, '0');
                                    command.page = new Value(NumberFormatter.formatPlain(i, locOption) + ":" + temp + ":");
                                    if (d < 10.0) { command.page.text = command.page.text + "0"; }
                                    command.page.text = command.page.text + NumberFormatter.formatPlain(d, locOption);
                                    return(0);
                                }
                                break;
                        }
                        try
                        {
                            // trap for bad parts, i.e. number with date format
                            command.page = new Value(NumberFormatter.formatValue(childPageHolder1.page.number,
                                    childPageHolder2.page.text, locOption));
                        }
                        catch (Exception e)
                        {
                            return(23);
                        }
                        break;
                    }
                    case 3:
                    {
                        // dates take one format string
                        retCode = parts.get(0).evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                        if (retCode != 0) return(retCode);
                        if (parts.size() == 1)
                        {
                            command.page = new Value(Services.dateFormatter.formatWithStandardPatterns(childPageHolder1.page.date, ""));
                            return(0);
                        }

                        retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode != 0) return(retCode);
                        StringBuffer sb = new StringBuffer();
                        int dateLength = childPageHolder2.page.text.length();
                        char[] chars = childPageHolder2.page.text.toCharArray();
                        char cVal;
                        String ss;
                        fmlLength.value = 0;
                        if (chars != null && chars.length != 0)
                        {
                            if (chars[0] == '#')
                            {
                                // a leading '#' marks a literal date pattern
                                try
                                {
                                    String scltDateTime =
                                            DateUtils.formatDate(childPageHolder1.page.date, childPageHolder2.page.text.substring(1));
                                    command.page = new Value(scltDateTime);
                                }
                                catch (Exception e)
                                {
                                    return(23);
                                }
                                break;
                            }
                            for (int i = 0; i < dateLength; i++)
                            {
                                cVal = chars[i];
                                if (cVal == 'Y')
                                {
                                    if (i == dateLength - 1)
                                    {
                                        ss = DateUtils.yearString(childPageHolder1.page.date);
                                    }
                                    else if (Character.isDigit(chars[i + 1]))
                                    {
                                        ss = "" + chars[i + 1];
                                        String sDTVal = NumberFormatter.formatInt(DateUtils.yearOf(childPageHolder1.page.date), ss);
                                        int iParsedVal = chars[i + 1] - '0';
                                        if (sDTVal.length() > iParsedVal)
                                            sDTVal = sDTVal.substring(sDTVal.length() - iParsedVal);
                                        if (sDTVal.length() == 4 && sDTVal.charAt(0) == '0' &&
                                                sDTVal.charAt(1) == '0')
                                        {
                                            sDTVal = expandYear(sDTVal);
                                        }
                                        ss = sDTVal;
                                        i++;
                                    }
                                    else
                                    {
                                        fmlLength.value = 0;
                                        while (i < dateLength && chars[i] == cVal)
                                        {
                                            fmlLength.value++;
                                            i++;
                                        }
                                        --i;
                                        if (fmlLength.value == 1)
                                            fmlLength.value = 4;
                                        ss = "" + String.valueOf(fmlLength.value);
                                        int iMod = (int)Services.fileOptions.power(10.0, (double)fmlLength.value);
                                        String sDTVal = NumberFormatter.formatInt(DateUtils.yearOf(childPageHolder1.page.date) % iMod, ss);
                                        if (sDTVal.length() == 4 && sDTVal.charAt(0) == '0' &&
                                                sDTVal.charAt(1) == '0')
                                        {
                                            sDTVal = expandYear(sDTVal);
                                        }
                                        ss = sDTVal;
                                    }
                                    sb.append(ss);
                                }
                                else if (cVal == 'M')
                                {
                                    if (i == dateLength - 1)
                                    {
                                        sb.append(NumberFormatter.formatInt(DateUtils.monthOf(childPageHolder1.page.date), ""));
                                    }
                                    else
                                    {
                                        fmlLength.value = 0;
                                        while (i < dateLength && chars[i] == cVal)
                                        {
                                            fmlLength.value++;
                                            i++;
                                        }
                                        --i;
                                        ss = "" + String.valueOf(fmlLength.value);
                                        sb.append(NumberFormatter.formatInt(DateUtils.monthOf(childPageHolder1.page.date), ss));
                                    }
                                }
                                else if (cVal == 'D')
                                {
                                    if (i == dateLength - 1)
                                    {
                                        sb.append(NumberFormatter.formatInt(DateUtils.dayOfMonth(childPageHolder1.page.date), ""));
                                    }
                                    else
                                    {
                                        fmlLength.value = 0;
                                        while (i < dateLength && chars[i] == cVal)
                                        {
                                            fmlLength.value++;
                                            i++;
                                        }
                                        --i;
                                        ss = "" + String.valueOf(fmlLength.value);
                                        sb.append(NumberFormatter.formatInt(DateUtils.dayOfMonth(childPageHolder1.page.date), ss));
                                    }
                                }
                                else if (cVal == 'J')
                                {
                                    if (i == dateLength - 1)
                                    {
                                        sb.append(String.valueOf(DateUtils.yearOf(childPageHolder1.page.date) - 1900));
                                        String sDTVal = String.valueOf(DateUtils.dayOfYear(childPageHolder1.page.date));
                                        if (sDTVal.length() < 3)
                                            sDTVal = StringUtils.padLeftChar(sDTVal, 3, '0');
                                        sb.append(sDTVal);
                                    }
                                    else
                                    {
                                        fmlLength.value = 0;
                                        while (i < dateLength && chars[i] == cVal)
                                        {
                                            fmlLength.value++;
                                            i++;
                                        }
                                        --i;
                                        ss = "" + String.valueOf(fmlLength.value);
                                        sb.append(NumberFormatter.formatInt((DateUtils.yearOf(childPageHolder1.page.date) - 1900) * 1000
                                                + DateUtils.dayOfYear(childPageHolder1.page.date), ss));
                                    }
                                }
                                else
                                {
                                    sb.append(cVal);
                                }
                            }
                            command.page = new Value(sb.toString());
                            break;
                        }
                        command.page = new Value(Services.dateFormatter.formatWithStandardPatterns(childPageHolder1.page.date, ""));
                        return(0);
                    }
                    default:
                        return(19);
                }
                break;
            }
            case FormatDateStr:
            {
                // the last part is the fallback used whenever the date cannot be read
                Formula fallbackArg = (parts.size() == 4) ? parts.get(3) : parts.get(2);
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.text.length() == 0)
                {
                    retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                    if (retCode == 0)
                    {
                        command.page = new Value(childPageHolder2.page.text);
                    }
                    return(retCode);
                }
                Formula ifsArg2 = parts.get(1);
                retCode = ifsArg2.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() == 0)
                {
                    retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                    if (retCode == 0)
                    {
                        command.page = new Value(childPageHolder2.page.text);
                    }
                    return(retCode);
                }
                String sdfFormat = childPageHolder2.page.text;
                if (ifsArg2.precedence != 1)
                {
                    sdfFormat = sdfFormat.replace('Y', 'y').replace('m', 'M').replace('D', 'd');
                    sdfFormat = StringUtils.replace(sdfFormat, "", "yyyy");
                    sdfFormat = StringUtils.replace(sdfFormat, "", "yy");
                }
                Date scFmtDate;
                if (sdfFormat.toUpperCase(Locale.US).equals(""))
                {
                    // check for 5 or 6-digit string parts
                    for (int i = 0; i < childPageHolder1.page.text.length(); ++i)
                    {
                        if (!Character.isDigit(childPageHolder1.page.text.charAt(i)))
                        {
                            retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                            if (retCode == 0)
                            {
                                command.page = new Value(childPageHolder2.page.text);
                            }
                            return(retCode);
                        }
                    }

                    if (childPageHolder1.page.text.length() != 5 && childPageHolder1.page.text.length() != 6)
                    {
                        retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode == 0)
                        {
                            command.page = new Value(childPageHolder2.page.text);
                        }
                        return(retCode);
                    }

                    try
                    {
                        Date yearStart = DateUtils.addYears(DateUtils.dateOf(1900, 1, 1), Integer.parseInt(
                                childPageHolder1.page.text.substring(0, childPageHolder1.page.text.length() - 3)));
                        int intParsedInteger = Integer.parseInt(childPageHolder1.page.text.substring(childPageHolder1.page.text.length() - 3));
                        if (intParsedInteger < 1)
                        {
                            retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                            if (retCode == 0)
                            {
                                command.page = new Value(childPageHolder2.page.text);
                            }
                            return(retCode);
                        }

                        if (intParsedInteger > (DateUtils.isLeapYearDate(yearStart) ? 366 : 365))
                        {
                            retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                            if (retCode == 0)
                            {
                                command.page = new Value(childPageHolder2.page.text);
                            }
                            return(retCode);
                        }

                        scFmtDate = DateUtils.addDays(yearStart, intParsedInteger - 1);
                    }
                    catch (Exception e)
                    {
                        retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode == 0)
                        {
                            command.page = new Value(childPageHolder2.page.text);
                        }
                        return(retCode);
                    }
                }
                else
                {
                    try
                    {
                        scFmtDate = DateUtils.parseDate(childPageHolder1.page.text, sdfFormat);
                    }
                    catch (Exception e)
                    {
                        retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode == 0)
                        {
                            command.page = new Value(childPageHolder2.page.text);
                        }
                        return(retCode);
                    }
                    if (scFmtDate == null)
                    {
                        retCode = fallbackArg.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                        if (retCode == 0)
                        {
                            command.page = new Value(childPageHolder2.page.text);
                        }
                        return(retCode);
                    }
                }

                if (parts.size() == 3)
                {
                    try
                    {
                        String scltDateTime = Services.dateFormatter.formatWithStandardPatterns(scFmtDate, "MM/dd/yyyy");
                        command.page = new Value(scltDateTime);
                    }
                    catch (Exception e)
                    {
                        return(23);
                    }
                    break;
                }
                retCode = parts.get(2).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.trim().length() == 0)
                {
                    try
                    {
                        String scltDateTime = Services.dateFormatter.formatWithStandardPatterns(scFmtDate, "MM/dd/yyyy");
                        command.page = new Value(scltDateTime);
                    }
                    catch (Exception e)
                    {
                        return(23);
                    }
                    break;
                }
                StringBuffer sb = new StringBuffer();
                int dateLength = childPageHolder2.page.text.length();
                char[] chars = childPageHolder2.page.text.toCharArray();
                IntHolder ihCount = new IntHolder(0);
                char cVal;
                String ss;
                ihCount.value = 0;
                if (chars[0] == '#')
                {
                    try
                    {
                        // change the format from 'YYYY' to 'yyyy' and day names to 'EEE'
                        String mnFormat = childPageHolder2.page.text.substring(1).replace('Y', 'y');
                        mnFormat = mnFormat.replace('m', 'M');
                        mnFormat = StringUtils.replace(mnFormat, "", "yyyy");
                        mnFormat = StringUtils.replace(mnFormat, "", "yy");
                        mnFormat = StringUtils.replace(mnFormat, "dddd", "EEEE");
                        mnFormat = StringUtils.replace(mnFormat, "ddd", "EEE");
                        String scltDateTime = DateUtils.formatDate(scFmtDate, mnFormat);
                        command.page = new Value(scltDateTime);
                    }
                    catch (Exception e)
                    {
                        return(23);
                    }
                    break;
                }
                for (int i = 0; i < dateLength; i++)
                {
                    cVal = chars[i];
                    switch(cVal)
                    {
                        case 'Y':
                        case 'y':
                            if (i == dateLength - 1)
                            {
                                ss = DateUtils.yearString(scFmtDate);
                            }
                            else if (Character.isDigit(chars[i + 1]))
                            {
                                ss = "" + chars[i + 1];
                                String sDTVal = NumberFormatter.formatInt(DateUtils.yearOf(scFmtDate), ss);
                                int iParsedVal = chars[i + 1] - '0';
                                if (sDTVal.length() > iParsedVal)
                                    sDTVal = sDTVal.substring(sDTVal.length() - iParsedVal);
                                if (sDTVal.length() == 4 && sDTVal.charAt(0) == '0' &&
                                        sDTVal.charAt(1) == '0')
                                {
                                    sDTVal = expandYear(sDTVal);
                                }
                                ss = sDTVal;
                                i++;
                            }
                            else
                            {
                                ihCount.value = 0;
                                while (i < dateLength && chars[i] == cVal)
                                {
                                    ihCount.value++;
                                    i++;
                                }
                                --i;
                                if (ihCount.value == 1)
                                    ihCount.value = 4;
                                ss = "" + String.valueOf(ihCount.value);
                                int iMod = (int)Services.fileOptions.power(10.0, (double)ihCount.value);
                                String sDTVal = NumberFormatter.formatInt(DateUtils.yearOf(scFmtDate) % iMod, ss);
                                if (sDTVal.length() == 4 && sDTVal.charAt(0) == '0' &&
                                        sDTVal.charAt(1) == '0')
                                {
                                    sDTVal = expandYear(sDTVal);
                                }
                                ss = sDTVal;
                            }
                            sb.append(ss);
                            break;
                        case 'M':
                            if (i == dateLength - 1)
                            {
                                sb.append(NumberFormatter.formatInt(DateUtils.monthOf(scFmtDate), ""));
                            }
                            else
                            {
                                ihCount.value = 0;
                                while (i < dateLength && chars[i] == cVal)
                                {
                                    ihCount.value++;
                                    i++;
                                }
                                --i;
                                ss = "" + String.valueOf(ihCount.value);
                                sb.append(NumberFormatter.formatInt(DateUtils.monthOf(scFmtDate), ss));
                            }
                            break;
                        case 'D':
                        case 'd':
                            if (i == dateLength - 1)
                            {
                                sb.append(NumberFormatter.formatInt(DateUtils.dayOfMonth(scFmtDate), ""));
                            }
                            else
                            {
                                ihCount.value = 0;
                                while (i < dateLength && chars[i] == cVal)
                                {
                                    ihCount.value++;
                                    i++;
                                }
                                --i;
                                ss = "" + String.valueOf(ihCount.value);
                                sb.append(NumberFormatter.formatInt(DateUtils.dayOfMonth(scFmtDate), ss));
                            }
                            break;
                        case 'J':
                            if (i == dateLength - 1)
                            {
                                sb.append(String.valueOf(DateUtils.yearOf(scFmtDate) - 1900));
                                String sDTVal = String.valueOf(DateUtils.dayOfYear(scFmtDate));
                                if (sDTVal.length() < 3)
                                {
                                    sDTVal = StringUtils.padLeftChar(sDTVal, 3, '0');
                                }
                                sb.append(sDTVal);
                            }
                            else
                            {
                                ihCount.value = 0;
                                while (i < dateLength && chars[i] == cVal)
                                {
                                    ihCount.value++;
                                    i++;
                                }
                                --i;
                                sb.append(String.format(
                                        String.format("", Integer.valueOf(ihCount.value)),
                                        Integer.valueOf((DateUtils.yearOf(scFmtDate) - 1900) * 1000 + DateUtils.dayOfYear(scFmtDate))));
                            }
                            break;
                        default:
                            sb.append(cVal);
                            break;
                    }
                }
                command.page = new Value(sb.toString());
                break;
            }
            case GetKeyedValue:
            case GetConfigValue:
            {
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
                        "Evaluating Formula GetConfigValue for: %s", arg1.toString());
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                String configValue = null;
                if (cs.getCurrentUser() != null) {
                    configValue = cs.getCurrentUser().getKeyValue(cs.configSection, childPageHolder1.page.text);
                    if (configValue == null && !StringUtils.isEmpty(cs.configServer)) {
                        if (configLookup == null)
                            configLookup = new AppConfigDataSource();
                        configValue = configLookup.getConfigValue(cs, cs.configDatabase, cs.configSection,
                                childPageHolder1.page.text, cs.getCurrentUser().getUserId(), cs.configInstance);
                    }
                }
                if (configValue == null) {
                    AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
                            "ConfigValue for : %s came back as null . So taking second part of Formula : %s",
                            arg1.toString(), parts.get(1).toString());
                    retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                    if (retCode != 0) return(retCode);
                    if (childPageHolder1.page.type != Value.TEXT) return(19);
                    configValue = childPageHolder2.page.text;
                }
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
                        "Result for formula is :%s", configValue);
                command.page = new Value(configValue);
                break;
            }
            case IfElse:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.NUMBER) return(19);
                Formula ifsArg2 = (childPageHolder1.page.number == 0.0) ? parts.get(2) : parts.get(1);
                retCode = ifsArg2.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                command.page = childPageHolder2.page;
                break;
            }
            case IsAlpha:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                if (childPageHolder1.page.text.length() < 1)
                {
                    command.page = new Value(0.0);
                }
                else
                {
                    if (Character.isLetter(childPageHolder1.page.text.charAt(0)))
                    {
                        command.page = new Value(1.0);
                    }
                    else
                    {
                        command.page = new Value(0.0);
                    }
                }
                break;
            }
            case IsDate:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.text.length() == 0)
                {
                    command.page = new Value(0.0);
                    return(0);
                }
                Formula ifsArg2 = parts.get(1);
                retCode = ifsArg2.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() == 0)
                {
                    command.page = new Value(0.0);
                    return(0);
                }
                String sdfFormat = childPageHolder2.page.text;
                if (ifsArg2.precedence != 1)
                {
                    sdfFormat = sdfFormat.replace('Y', 'y').replace('m', 'M').replace('D', 'd');
                    sdfFormat = StringUtils.replace(sdfFormat, "", "yyyy");
                    sdfFormat = StringUtils.replace(sdfFormat, "", "yy");
                }
                if (sdfFormat.toUpperCase(Locale.US).equals(""))
                {
                    // check for 5 or 6-digit string parts
                    for (int i = 0; i < childPageHolder1.page.text.length(); ++i)
                    {
                        if (!Character.isDigit(childPageHolder1.page.text.charAt(i)))
                        {
                            command.page = new Value(0.0);
                            return(0);
                        }
                    }

                    if (childPageHolder1.page.text.length() != 5 && childPageHolder1.page.text.length() != 6)
                    {
                        command.page = new Value(0.0);
                        return(0);
                    }

                    try
                    {
                        Date tDate = DateUtils.addYears(DateUtils.dateOf(1900, 1, 1), Integer.parseInt(
                                childPageHolder1.page.text.substring(0, childPageHolder1.page.text.length() - 3)));

                        int iJulianVal = Integer.parseInt(childPageHolder1.page.text.substring(childPageHolder1.page.text.length() - 3));
                        if (iJulianVal < 1)
                        {
                            command.page = new Value(0.0);
                            return(0);
                        }
                        if (DateUtils.isLeapYearDate(tDate))
                        {
                            if (iJulianVal > 366)
                            {
                                command.page = new Value(0.0);
                                return(0);
                            }
                        }
                        else if (iJulianVal > 365)
                        {
                            command.page = new Value(0.0);
                            return(0);
                        }
                        command.page = new Value(1.0);
                        Date scFmtDate = DateUtils.addDays(tDate, iJulianVal - 1);
                        if (scFmtDate == null)
                        {
                            command.page = new Value(0.0);
                        }
                        else
                            command.page.date = scFmtDate;
                    }
                    catch (Exception e)
                    {
                        command.page = new Value(0.0);
                    }
                    break;
                }
                try {
                    if (!isDateParsable(childPageHolder1.page.text, sdfFormat)) {
                        command.page = new Value(0.0);
                        return(0);
                    }
                    if (DateUtils.parseDate(childPageHolder1.page.text, sdfFormat) != null)
                    {
                        command.page = new Value(1.0);
                    }
                    else
                        command.page = new Value(0.0);
                } catch (Exception e) {
                    command.page = new Value(0.0);
                }
                break;
            }
            case IsDigit:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                if (childPageHolder1.page.text.length() < 1)
                {
                    command.page = new Value(0.0);
                }
                else
                {
                    if (Character.isDigit(childPageHolder1.page.text.charAt(0)))
                    {
                        command.page = new Value(1.0);
                    }
                    else
                    {
                        command.page = new Value(0.0);
                    }
                }
                break;
            }
            case IsNumber:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                childPageHolder1.page.text = childPageHolder1.page.text.trim();
                if (childPageHolder1.page.text.length() < 1)
                {
                    command.page = new Value(0.0);
                }
                else
                {
                    try
                    {
                        if (NumberFormatter.parseDefault(childPageHolder1.page.text) != null)
                        {
                            command.page = new Value(1.0);
                        } else {
                            command.page = new Value(0.0);
                        }
                    }
                    catch (Exception e)
                    {
                        command.page = new Value(0.0);
                    }
                }
                break;
            }
            case IsUserInOrgUnit:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                childPageHolder1.page.text = childPageHolder1.page.text.trim();
                try
                {
                    command.page = new Value(!cs.getCurrentUser().hasOrganizationalUnit(childPageHolder1.page.text) ? 0.0 : dRes);
                }
                catch (Exception e)
                {
                    command.page = new Value(0.0);
                }
                break;
            }
            case IsUserInRole:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                childPageHolder1.page.text = childPageHolder1.page.text.trim();
                // admins always succeed in this question
                if (cs.getCurrentUser().hasLicenseMode(UserRole.SystemAdministrator) ||
                        cs.getCurrentUser().hasLicenseMode(UserRole.MCAdministrator) ||
                        cs.getCurrentUser().hasLicenseMode(UserRole.InstanceAdministrator) ||
                        cs.getCurrentUser().hasLicenseMode(UserRole.MCApplicationAdministrator))
                {
                    command.page = new Value(1.0);
                    break;
                }
                command.page = new Value(0.0);
                if (childPageHolder1.page.text.length() <= 0)
                {
                    break;
                }
                command.page = new Value(0.0);
                if (cs != null && cs.getCurrentUser() != null)
                {
                    UserRole role = UserRole.fromDescription(childPageHolder1.page.text);
                    if (role != null &&
                            cs.getCurrentUser().hasLicenseMode(role))
                    {
                        command.page = new Value(true);
                    }

                    // if the string matches any of the roles associated with the user
                    if (command.page.number == 0.0 && cs.getCurrentUser().hasRole(childPageHolder1.page.text))
                    {
                        command.page = new Value(true);
                    }
                }
                break;
            }
            case LastPositionOf:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.text.length() == 0)
                {
                    // default to zero occurrences of any text
                    command.page = new Value(0.0);
                    return(0);
                }
                retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() == 0)
                {
                    // default to zero occurrences if looking for nothing
                    command.page = new Value(0.0);
                    return(0);
                }
                int lastPositionOf = StringUtils.lastIndexOfString(childPageHolder1.page.text, childPageHolder2.page.text) + 1;
                // report zero if not present, index if present...
                command.page = new Value(lastPositionOf);
                break;
            }
            case Length:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                command.page = new Value(childPageHolder1.page.text.length());
                break;
            }
            case PositionOf:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.text.length() == 0)
                {
                    // default to zero occurrences of any text
                    command.page = new Value(0.0);
                    return(0);
                }
                retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() == 0) {
                    // default to zero occurrences if looking for nothing
                    command.page = new Value(0.0);
                    return (0);
                }
                // report zero if not present, index if present...
                command.page = new Value(childPageHolder1.page.text.indexOf(
                        childPageHolder2.page.text) + 1);
                break;
            }
            case RepositoryFile:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                try {
                    RepositoryFile o = cs.getRepositoryList().getEntry(childPageHolder1.page.text);
                    command.page = new Value(o.getFullPath(cs));
                } catch (Exception e) {
                    command.page = new Value(FileStorage.getLocationDir(StorageLocation.REPOSITORY, cs) + childPageHolder1.page.text);
                }
                break;
            }
            case Replace:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.type != Value.TEXT) return(19);
                Formula p2 = parts.get(1);
                PageHolder childPageHolder3 = new PageHolder();
                retCode = p2.evaluateWithFlag(cs, childPageHolder3, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder3.page.type != Value.TEXT) return(19);
                String referenceString = childPageHolder3.page.text;
                if (referenceString == null || referenceString.length() == 0) return(26);
                PageHolder childPageHolder4 = new PageHolder();
                retCode = parts.get(2).evaluateWithFlag(cs, childPageHolder4, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder4.page.type != Value.TEXT) return(19);
                try
                {
                    String targetString = new String(childPageHolder1.page.text);
                    command.page = new Value(targetString.replace(childPageHolder3.page.text, childPageHolder4.page.text));
                }
                catch (Exception e) {
                    Services.fileOptions.logError(1, "Exception in Replace Formula Function", e);
                    command.page = new Value(childPageHolder1.page.text);
                }
                break;
            }
            case StrToDate:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder1.page.text.length() == 0) return(25);
                if (parts.size() == 1)
                {
                    if (arg1.precedence == 6)
                    {
                        SystemVariable systemVariable = (SystemVariable)arg1;
                        if (systemVariable.kind == SystemVariableKind.Date)
                        {
                            command.page = new Value(DateUtils.startOfToday());
                            return(0);
                        }
                        if (systemVariable.kind == SystemVariableKind.UtcDate)
                        {
                            command.page = new Value(DateUtils.startOfTodayLocal());
                            return(0);
                        }
                    }
                    return(18);
                }
                Formula ifsArg2 = parts.get(1);
                retCode = ifsArg2.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.text.length() == 0) return(24);
                String sdateFormat = childPageHolder2.page.text;
                if (ifsArg2.precedence != 1)
                {
                    sdateFormat = sdateFormat.replace('Y', 'y').replace('m', 'M').replace('D', 'd');
                    sdateFormat = StringUtils.replace(sdateFormat, "", "yyyy");
                    sdateFormat = StringUtils.replace(sdateFormat, "", "yy");
                }
                if (sdateFormat.toUpperCase(Locale.US).equals("")) {
                    // check for 5 or 6-digit string parts
                    for (int i = 0; i < childPageHolder1.page.text.length(); ++i) {
                        if (!Character.isDigit(childPageHolder1.page.text.charAt(i))) {
                            return(24);
                        }
                    }

                    if ((childPageHolder1.page.text.length() != 5) && (childPageHolder1.page.text.length() != 6)) {
                        return(24);
                    }

                    try {
                        int iJulianVal;
                        Date tDate = DateUtils.addYears(DateUtils.dateOf(1900, 1, 1), Integer.parseInt(
                                childPageHolder1.page.text.substring(0, childPageHolder1.page.text.length() - 3)));
                        iJulianVal = Integer.parseInt(childPageHolder1.page.text.substring(
                                childPageHolder1.page.text.length() - 3));
                        if (iJulianVal < 1) return(25);
                        if (DateUtils.isLeapYearDate(tDate))
                        {
                            if (iJulianVal > 366)
                            {
                                return(25);
                            }
                        }
                        else
                        {
                            if (iJulianVal > 365) return(25);
                        }
                        Date scFmtDate = DateUtils.addDays(tDate, iJulianVal - 1);
                        if (scFmtDate == null)
                        {
                            command.page = null;
                        }
                        else
                            command.page = new Value(scFmtDate);
                    }
                    catch (Exception e)
                    {
                        return(25);
                    }
                    break;
                }
                try
                {
                    Date scFmtDate = DateUtils.parseDate(childPageHolder1.page.text, sdateFormat);
                    if (scFmtDate == null)
                    {
                        command.page = null;
                        return(25);
                    }
                    else
                        command.page = new Value(scFmtDate);
                }
                catch (Exception e)
                {
                    return(25);
                }
                break;
            }
            case SubStr:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                Formula startExpr = parts.get(1);
                retCode = startExpr.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (childPageHolder2.page.number < 1) return(40);
                if (childPageHolder2.page.number != (int)(childPageHolder2.page.number))
                {
                    return(41);
                }
                int startPosition = (int)childPageHolder2.page.number;
                if (parts.size() == 3)
                {
                    Formula charCount = parts.get(2);
                    retCode = charCount.evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                    if (retCode != 0) return(retCode);
                    if (childPageHolder2.page.number < 0) return(40);
                    if (childPageHolder2.page.number == 0)
                    {
                        command.page = new Value("");
                    }
                    else
                    {
                        if (childPageHolder2.page.number != (int)(childPageHolder2.page.number))
                        {
                            return(41);
                        }
                        int visibleLength = (int)childPageHolder2.page.number;
                        if (startPosition > childPageHolder1.page.text.length())
                        {
                            // begin string beyond end of string
                            temp = StringUtils.fillString(' ', visibleLength);
                            command.page = new Value(temp);
                        }
                        else
                        {
                            // begin string in content, check length after...
                            temp = childPageHolder1.page.text;
                            if ((startPosition - 1) + visibleLength > childPageHolder1.page.text.length())
                            {
                                temp = StringUtils.padRight(temp, (startPosition - 1) + visibleLength);
                            }
                            command.page = new Value(StringUtils.substringLength(temp, startPosition - 1, visibleLength));
                        }
                    }
                }
                else
                {
                    // can still be beyond ending position
                    if (startPosition > childPageHolder1.page.text.length())
                    {
                        // begin string beyond end of string
                        temp = "";
                        command.page = new Value(temp);
                    }
                    else
                    {
                        temp = childPageHolder1.page.text.substring(startPosition - 1);
                        command.page = new Value(temp);
                    }
                }
                break;
            }
            case Text:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (arg1.flags == 2)
                {
                    if (childPageHolder1.page.number < 1) return(40);
                    if (childPageHolder1.page.number != (int)childPageHolder1.page.number)
                        return(41);
                    String referenceStr = null;
                    temp = StringUtils.padLeftChar(String.valueOf(((int)childPageHolder1.page.number)), 5, '0');
                    referenceStr = Messages.getMessage(2, temp);
                    if (referenceStr != null)
                    {
                        command.page = new Value(referenceStr);
                    }
                    else
                    {
                        String[] args = { "user", String.valueOf((int)childPageHolder1.page.number) };
                        command.page = new Value(StringUtils.format(notFoundMessage, args));
                    }
                }
                else if (arg1.flags == 1)
                {
                    String referenceString = null;
                    referenceString = Messages.getMessage(0, childPageHolder1.page.text);
                    if (referenceString != null)
                    {
                        command.page = new Value(referenceString);
                    }
                    else
                    {
                        String[] args = { "main", childPageHolder1.page.text };
                        command.page = new Value(StringUtils.format(notFoundMessage, args));
                    }
                }
                break;
            }
            case ToLower:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                String referenceStr = childPageHolder1.page.text;
                command.page = new Value(referenceStr.toLowerCase(Locale.US));
                break;
            }
            case ToUpper:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                String referenceStr = childPageHolder1.page.text;
                command.page = new Value(referenceStr.toUpperCase(Locale.US));
                break;
            }
            case Trim:
            case TrimLeft:
            case TrimRight:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (StringUtils.isEmpty(childPageHolder1.page.text))
                {
                    command.page = new Value("");
                    return(0);
                }
                char trimChar = ' ';
                if (parts.size() > 1)
                {
                    retCode = parts.get(1).evaluateWithFlag(cs, childPageHolder2, this.evalFlag);
                    if (retCode != 0) return(retCode);
                    if (childPageHolder2.page.text.length() != 1) return(26);
                    trimChar = childPageHolder2.page.text.charAt(0);
                }
                switch(function)
                {
                    case Trim:
                        command.page = new Value(StringUtils.trimChar(childPageHolder1.page.text, trimChar));
                        break;
                    case TrimLeft:
                        command.page = new Value(StringUtils.trimLeading(childPageHolder1.page.text, trimChar));
                        break;
                    case TrimRight:
                        command.page = new Value(StringUtils.trimTrailing(childPageHolder1.page.text, trimChar));
                        break;
                    default:
                        break;
                }
                break;
            }
            case Val:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);

                Locale valOption = Locale.US;

                if (parts.size() == 2)
                {
                    PageHolder localePageHolder = new PageHolder();
                    retCode = parts.get(1).evaluateWithFlag(cs, localePageHolder, this.evalFlag);
                    if (retCode != 0) return(retCode);
                    if (localePageHolder.page.text.equalsIgnoreCase(""))
                    {
                        valOption = usLocale;
                    }
                    else if (localePageHolder.page.text.equalsIgnoreCase(""))
                    {
                        valOption = Locale.getDefault();
                    }
                    else
                    {
                        return(47);
                    }
                }

                try
                {
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    String sNumber = childPageHolder1.page.text.replaceAll("", "");
                    if (valOption == usLocale)
                    {
                        Double doubleVal = Double.valueOf(sNumber);
                        command.page = new Value(doubleVal.doubleValue());
                    }
                    else
                    {
                        Double doubleVal = Double.valueOf(nf.parse(sNumber).doubleValue());
                        command.page = new Value(doubleVal.doubleValue());
                    }
                }
                catch (Exception e)
                {
                    if (!StringUtils.isEmpty(childPageHolder1.page.text) && childPageHolder1.page.text.trim().length() != 0)
                    {
                        return (42);
                    } else {
                        command.page = new Value(0.0);
                    }
                }
                break;
            }
            case GenerateGUID:
            {
                UUID guid = UUID.randomUUID();
                temp = guid.toString().replaceAll("-", "");
                command.page = new Value(temp);
                break;
            }
            case EncodeXML:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                String encoded = StringUtils.escapeXml(childPageHolder1.page.text);
                command.page = new Value(encoded);
                break;
            }
            case DecodeBase64:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                if (Pattern.compile("").matcher(childPageHolder1.page.text).matches()) {
                    try {
                        byte[] decoded = Base64.decode(childPageHolder1.page.text, Base64.NO_WRAP | Base64.URL_SAFE);
                        result = new String(decoded, "UTF-8");
                    } catch (Exception ignored) {}
                }
                command.page = new Value(result);
                break;
            }
            case EncodeBase64:
            {
                retCode = arg1.evaluateWithFlag(cs, childPageHolder1, this.evalFlag);
                if (retCode != 0) return(retCode);
                String encodedText = "";
                try {
                    byte[] encode = Base64.encode(childPageHolder1.page.text.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                    encodedText = new String(encode, "UTF-8");
                } catch (Exception ignored) {}
                command.page = new Value(encodedText);
                break;
            }
            default:
                break;
        }
        return(0);
    }

    @Override
    public int evaluateWithFlag(ClientSession session, PageHolder page, boolean localFlag) throws Exception {
        this.evalFlag = localFlag;
        return(this.evaluate(session, page));
    }

    private int parsePadSpec(String sPadSpec, IntHolder ihPadLength, CharValue cPadAlign, StringHolder shPadPattern)
    {
        ihPadLength.value = 0;
        cPadAlign.code = ' ';
        shPadPattern.value = "";
        String lsPadSpec = sPadSpec.trim();
        char[] chars = lsPadSpec.toCharArray();
        // '!' pattern: left aligned, length from the pattern
        if (chars[0] == '!')
        {
            for (int i = 1; i < lsPadSpec.length(); i++)
            {
                if (chars[i] != '!' && chars[i] != '@') return(23);
            }
            cPadAlign.code = 'L';
            ihPadLength.value = lsPadSpec.length() - 1;
            shPadPattern.value = " ";
            return(0);
        }
        // '@' pattern: right aligned, length from the pattern
        if (chars[0] == '@')
        {
            for (int i = 1; i < lsPadSpec.length(); i++)
            {
                if (chars[i] != '@') return(23);
            }
            cPadAlign.code = 'R';
            ihPadLength.value = lsPadSpec.length();
            shPadPattern.value = " ";
            return(0);
        }
        // length, optional alignment char and fill pattern
        if (!Character.isDigit(chars[0])) return(23);
        for (int i = 1; i < lsPadSpec.length(); i++)
        {
            if (!Character.isDigit(chars[i]))
            {
                if (chars[i] != 'L' && chars[i] != 'l'
                        && chars[i] != 'C' && chars[i] != 'c'
                        && chars[i] != 'R' && chars[i] != 'r')
                {
                    return(23);
                }
                else
                {
                    ihPadLength.value = Integer.parseInt(lsPadSpec.substring(0, i));
                    if (ihPadLength.value < 0)
                    {
                        return(23);
                    }
                    cPadAlign.code = chars[i];
                    shPadPattern.value = (lsPadSpec.length() == i + 1) ? " " : lsPadSpec.substring(i + 1);
                    return(0);
                }
            }
        }
        // length alone: left aligned, filled with blanks
        ihPadLength.value = Integer.parseInt(lsPadSpec);
        cPadAlign.code = 'L';
        shPadPattern.value = " ";
        return(0);
    }

    private int appendFields(ClientSession cs, RecordSet rs, String prefix, ArrayList<VariableValue> formatList,
                             StringHolder value)
        throws Exception
    {
        int retCode;
        StringHolder fieldValue = new StringHolder();
        StringBuffer buffer = new StringBuffer();
        value.value = "";
        for (int i = 0; i < formatList.size(); i++)
        {
            if (i > 0)
            {
                buffer.append(Services.numberSymbols.getDecimalSeparator());
            }
            String fieldName = StringUtils.isEmpty(prefix) ? formatList.get(i).value
                    : prefix + String.valueOf('.') + formatList.get(i).value;
            switch(formatList.get(i).type)
            {
                case 1:
                    rs.readField(cs, fieldName, fieldValue);
                    buffer.append(fieldValue.value.trim());
                    break;
                case 2:
                    // nested structure, enclosed in STX/ETX
                    retCode = appendFields(cs, rs, fieldName, formatList.get(i).format.fields, fieldValue);
                    if (retCode != 0) return(retCode);
                    buffer.append('\u0002');
                    buffer.append(fieldValue.value);
                    buffer.append('\u0003');
                    break;
                case 3:
                    // nested record set
                    retCode = readRecordSet(cs, rs.children.get(fieldName), fieldValue);
                    if (retCode != 0) return(retCode);
                    buffer.append(fieldValue.value);
                    break;
                default:
                    String[] args = { formatList.get(i).value, String.valueOf(formatList.get(i).type) };
                    throw new Exception(StringUtils.format("Field {0} has invalid type {1}.", args));
            }
        }
        value.value = buffer.toString();
        return(0);
    }

    // Reads all records of the record set as STX, records separated by SOH, ETX
    private int readRecordSet(ClientSession cs, RecordSet rs, StringHolder value)
        throws Exception
    {
        if (!rs.isOpen())
        {
            value.value = "";
            return(5);
        }
        long savedRecord = rs.currentIndex;
        String savedKey = rs.currentData;
        ArrayList<VariableValue> fields = rs.schema.fields;
        StringHolder recordValue = new StringHolder();
        StringHolder readValue = new StringHolder();
        StringBuffer buffer = new StringBuffer();
        buffer.append('\u0002');
        if (rs.recordCount == 0L)
        {
            value.value = "";
            return(0);
        }
        rs.seekRecord(cs, 0L);
        for (long row = 0L; row < rs.recordCount; row += 1L)
        {
            if (rs.readRecord(cs, readValue) != RecordSet.ResultCode.complete)
            {
                cs.addErrorLine(Messages.getMessage(0, "ReadingRecFromSet"));
                value.value = "";
                return(6);
            }
            if (row > 0L)
            {
                buffer.append('\u0001');
            }
            int retCode = appendFields(cs, rs, null, fields, recordValue);
            if (retCode != 0)
            {
                value.value = "";
                return(retCode);
            }
            buffer.append(recordValue.value);
        }
        value.value = buffer.append('\u0003').toString();
        rs.seekRecord(cs, savedRecord);
        rs.setCurrentData(cs, savedKey);
        return(0);
    }

    protected ArrayList<FunctionCall> splitByComparison(IntHolder operator)
    {
        operator.value = 0;
        ArrayList<FunctionCall> data = new ArrayList<FunctionCall>();
        FunctionCall f = new FunctionCall();
        f.function = FunctionName.data;
        for (int i = 0; i < parts.size(); i++)
        {
            Formula expr = parts.get(i);
            int opercode = expr.position;
            if (opercode == 6 ||
                    opercode == 7 ||
                    opercode == 8 ||
                    opercode == 9 ||
                    opercode == 10 ||
                    opercode == 11)
            {
                data.add(f);
                f = new FunctionCall();
                f.function = FunctionName.data;
                operator.value = expr.position;
            }
            f.parts.add(expr);
        }
        data.add(f);
        return(data);
    }

    protected ArrayList<FunctionCall> splitByOperator(int operator)
    {
        ArrayList<FunctionCall> data = new ArrayList<FunctionCall>();
        FunctionCall f = new FunctionCall();
        f.function = FunctionName.data;
        for (int i = 0; i < parts.size(); i++)
        {
            Formula expr = parts.get(i);
            if (expr.position == operator)
            {
                data.add(f);
                f = new FunctionCall();
                f.function = FunctionName.data;
                f.position = expr.position;
            }
            f.parts.add(expr);
        }
        data.add(f);
        return(data);
    }

    // Checks the operand types of an expression and determines its result type
    protected static int reduceArithmetic(SessionHolder sh) throws Exception
    {
        Formula thisExpr = sh.session.parts.get(0);
        ValueTemplate argA;
        Stack<ValueTemplate> stack = null;
        if (sh.session.parts.size() == 1)
        {
            sh.session.flags = thisExpr.flags;
        }
        else
        {
            ValueTemplate argB;
            switch(thisExpr.flags)
            {
                case 1:
                    argA = new ValueTemplate("", thisExpr.position, thisExpr.sourceIndex);
                    break;
                case 2:
                    argA = new ValueTemplate(0.0, thisExpr.position, thisExpr.sourceIndex);
                    break;
                case 3:
                    argA = new ValueTemplate(new Date(), thisExpr.position, thisExpr.sourceIndex);
                    break;
                default:
                    throw new Exception("Part type not defined.");
            }
            if (sh.session.parts.size() > 1)
            {
                stack = new Stack<ValueTemplate>();
                switch(sh.session.parts.get(1).flags)
                {
                    case 1:
                        argB = new ValueTemplate("", sh.session.parts.get(1).position,
                                sh.session.parts.get(1).sourceIndex);
                        break;
                    case 2:
                        argB = new ValueTemplate(0.0, sh.session.parts.get(1).position,
                                sh.session.parts.get(1).sourceIndex);
                        break;
                    case 3:
                        argB = new ValueTemplate(new Date(), sh.session.parts.get(1).position,
                                sh.session.parts.get(1).sourceIndex);
                        break;
                    default:
                        throw new Exception("Part type not defined.");
                }
            }
            else
            {
                argB = new ValueTemplate();
            }

            int imark = 1;
            while (imark < sh.session.parts.size())
            {
                // find the highest-priority operator following
                while (argB.length > argA.length)
                {
                    stack.push(argA);
                    argA = argB;
                    imark++;
                    switch(sh.session.parts.get(imark).flags)
                    {
                        case 1:
                            argB = new ValueTemplate("", sh.session.parts.get(imark).position,
                                    sh.session.parts.get(imark).sourceIndex);
                            break;
                        case 2:
                            argB = new ValueTemplate(0.0, sh.session.parts.get(imark).position,
                                    sh.session.parts.get(imark).sourceIndex);
                            break;
                        case 3:
                            argB = new ValueTemplate(new Date(), sh.session.parts.get(imark).position,
                                    sh.session.parts.get(imark).sourceIndex);
                            break;
                    }
                }

                switch(argA.type)
                {
                    // text
                    case 1:
                        switch(argB.offset)
                        {
                            case 1:
                                // text + number or date not allowed
                                if (argB.type == 2 || argB.type == 3) return(20);
                                break;
                            case 2:
                                // text - anything not allowed
                                if (argB.type == 1 || argB.type == 2 || argB.type == 3) return(2);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                return(2);
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                switch(argB.type)
                                {
                                    case 1:
                                        argA.type = 2;
                                        break;
                                    case 2:
                                    case 3:
                                        return(20);
                                }
                                break;
                            case 12:
                            case 13:
                                return(2);
                            default:
                                break;
                        }
                        break;
                    // number
                    case 2:
                        switch(argB.offset)
                        {
                            case 1:
                                switch(argB.type)
                                {
                                    case 1:
                                        return(20);
                                    case 2:
                                        argA.number += argB.number;
                                        break;
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if (argB.type == 1 || argB.type == 3) return(20);
                                break;
                            case 12:
                            case 13:
                                if (argB.type == 1 || argB.type == 3) return(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    // date
                    case 3:
                        switch(argB.offset)
                        {
                            case 1:
                                if (argB.type == 1 || argB.type == 3) return(20);
                                break;
                            case 2:
                                switch(argB.type)
                                {
                                    case 1:
                                        return(20);
                                    case 3:
                                        // date - date gives a number of days
                                        argA.type = 2;
                                        break;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                return(2);
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                switch(argB.type)
                                {
                                    case 1:
                                    case 2:
                                        return(20);
                                    case 3:
                                        argA.type = 2;
                                        break;
                                }
                                break;
                            case 12:
                            case 13:
                                return(2);
                            default:
                                break;
                        }
                        break;
                }

                if (stack.size() > 0)
                {
                    if (stack.peek().length >= argB.length)
                    {
                        // data on stack are smaller or equal - take topmost from stack
                        ValueTemplate topOfStack = stack.pop();
                        argA.length = argB.length;
                        argB = argA;
                        argA = topOfStack;
                        continue;
                    }
                }
                argA.length = argB.length;

                if (++imark < sh.session.parts.size())
                {
                    Formula thatExpr = sh.session.parts.get(imark);
                    switch(thatExpr.flags)
                    {
                        case 1:
                            argB = new ValueTemplate("", thatExpr.position, thatExpr.sourceIndex);
                            break;
                        case 2:
                            argB = new ValueTemplate(0.0, thatExpr.position, thatExpr.sourceIndex);
                            break;
                        case 3:
                            argB = new ValueTemplate(new Date(), thatExpr.position, thatExpr.sourceIndex);
                            break;
                    }
                }
            }

            sh.session.flags = argA.type;
        }
        return(0);
    }

    public boolean isPlainFunction()
    {
        if (!hasVariable)
        {
            if ((function != FunctionName.Text) &&
                    (function != FunctionName.IsUserInRole) &&
                    (function != FunctionName.RepositoryFile) &&
                    (function != FunctionName.IsUserInOrgUnit) &&
                    (function != FunctionName.GetKeyedValue) &&
                    (function != FunctionName.GetConfigValue) &&
                    (function != FunctionName.GenerateGUID) &&
                    (function != FunctionName.FileExists))
                return(true);
        }
        return(false);
    }

    public boolean isDateParsable(String sCompintDate, String df) {
        DateFormat dateFormat = new SimpleDateFormat(df);
        dateFormat.setLenient(true);

        try {
            dateFormat.parse(sCompintDate);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    // expands a year of the form 00yy to 19yy or 20yy
    public String expandYear(String num)
    {
        num.trim();
        if (Integer.parseInt(num.substring(2, 4)) >= 50) {
            return num.replaceFirst("0", "1").replaceFirst("0", "9");
        }
        return num.replaceFirst("0", "2");
    }
}
