/*
 * Compiles formula text into a tree of Formula nodes under a FunctionCall root, evaluates that
 * tree, and maps numeric status codes to message texts. parse, parseAndReport, parseCounting and
 * evaluateText all delegate to parseCore. parseCore is a single left-to-right character scanner
 * that tracks the operand being read, the innermost open function and a pending operator, and
 * hands each finished operand to that function through addArgument. After the scan it reduces
 * arithmetic, folds plain constant formulas into one literal and collapses a single-part root. The
 * calculate overloads evaluate the root and report failures to the session, findMatchingField
 * looks for one consistent comparison of a field across OR branches, and isValidExpression runs a
 * lighter scanner, replaceIdentifier, over raw text.
 */
package app.formula;

import app.engine.AppDefinition;
import app.login.ClientSession;
import app.marker.Marker;
import app.marker.Messages;
import app.util.Counter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.SessionHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*
 * Parses formula text into a tree of Formula items and evaluates it.
 *
 * Parse and evaluation results are error codes; getErrorMessage() gives
 * their texts (0 = no error).
 *
 * Formula precedence codes: 1 = string, 2 = number, 3 = date,
 * 4 = field reference, 6 = system variable, 7 = function.
 *
 * Operator codes: 1 = +, 2 = -, 3 = *, 4 = /, 5 = %, 6 = '=', 7 = '<>',
 * 8 = '<', 9 = '>', 10 = '<=', 11 = '>=', 12 = AND, 13 = OR.
 */
public class FormulaParser implements Marker
{
    /**
     * Top of the formula tree. The constructor sets an empty FunctionCall. parseCore may later
     * replace it with that call's only part or with a folded literal, so at run time it is not
     * always a FunctionCall.
     */
    public Formula root;
    /**
     * Result slot written only by calculate(session); the overloads that take their own PageHolder
     * leave it untouched, so the getters below reflect the last single-argument calculate.
     */
    public PageHolder value = new PageHolder();

    /**
     * These read the page that calculate(session) stored in value, so that call has to come first.
     */
    public Date getDate()   { return value.page.date;   }
    public double getNumber() { return value.page.number; }
    public String getText()  { return value.page.text;   }

    /**
     * Result type code taken from the root's flags. evaluateText compares it with Value.TEXT, and
     * each calculate overload sets it to 0 after a failed evaluation, so a failed formula reports
     * type 0.
     */
    public int getResultType() { return root.flags; }


    public FormulaParser()
    {
        // This empty FunctionCall is the outermost function: parseCore adds top-level operands to
        // it and treats it as the point where a ')' has nothing left to close.
        root = new FunctionCall();
    }


    public String toString()
    {
        // findMatchingField compares these texts to decide whether two comparison values are the
        // same formula.
        return root.toString();
    }


    /*
     * Parses the source and, if it yields text, evaluates it and returns
     * that text; otherwise the source itself is returned.
     */
    public static String evaluateText(
            ClientSession session,
            String source )
    {
        // The position holders are thrown away because failures are not reported here. Any parse
        // failure, a non-text result type or a failed evaluation returns the source string
        // unchanged, so callers cannot tell those cases apart.
        ItemHolder holder = new ItemHolder();
        if (parseCore(null, source, "", holder, new IntHolder(), new IntHolder()) == 0
                && holder.item.getResultType() == Value.TEXT) {
            PageHolder page = new PageHolder();
            if (holder.item.calculate(session, page) == 0) {
                return page.page.text;
            }
        }
        return source;
    }


    /*
     * Parse a string expression into a formula.  On failure the result
     * item is cleared.
     */
    public static int parse(
            AppDefinition app,
            String source,
            String context,
            ItemHolder result )
    {
        // Throwaway position holders: this entry point returns only the code, not where the error
        // lies.
        int rc = parseCore(
                app,
                source,
                context,
                result,
                new IntHolder(),
                new IntHolder() );

        // parseCore sets item to null only for empty text and exceptions; on other failures it
        // leaves a partly built FormulaParser there, so clearing it here gives callers null on
        // every nonzero code.
        if (rc != 0) result.item = null;

        return rc;
    }


    /*
     * Parses like parse(), and reports a failure to the session, if any,
     * quoting the offending part of the source for some errors.
     */
    public static int parseAndReport(
            ClientSession session,
            AppDefinition app,
            String source,
            String context,
            ItemHolder result )
    {
        int status;

        // parseCore fills these with the start index and length of the offending source span; they
        // are used only to quote that span in the report.
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();

        status = parseCore(
                app,
                source,
                context,
                result,
                errorPos,
                errorLen );

        if (status != 0) {
            // Same clearing as in parse(): on failure parseCore may leave a partly built tree in
            // result.item.
            result.item = null;
            // Without a session the failure is only returned, not reported.
            if (session != null) {
                // formatString fills placeholder {0} with the message text for the status.
                String report = StringUtils.formatString(
                        "Formula parsing error: [{0}]",
                        getErrorMessage(session, status));

                // Only these codes get the source span appended. Example: ab!c fails with code 3
                // at index 2, length 1, so the report ends with [!].
                switch (status) {
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        report += "[" + StringUtils.substringLength(source, errorPos.value, errorLen.value) + "]";
                        break;
                }

                session.addErrorLine(report);
            }
        }

        return status;
    }


    /*
     * Parses and hands back the result type of the formula, or 0 on failure.
     */
    public static int parseCounting(
            AppDefinition app,
            String source,
            String context,
            Counter result,
            IntHolder position,
            IntHolder length )
    {
        int rc;

        // Parsing into a local holder keeps any partly built item away from the caller; only the
        // type, the code and the error span in position and length come back.
        ItemHolder holder = new ItemHolder();

        rc = parseCore(
                app,
                source,
                context,
                holder,
                position,
                length );

        // Success stores the parsed formula's result type, read from its root flags; any failure
        // stores 0.
        if (rc == 0) {
            result.count = holder.item.getResultType();
        } else {
            result.count = 0;
        }

        return rc;
    }


    /*
     * Parses the source into result.item.  On failure, errorPos and errorLen
     * mark the offending part of the source.  Any exception gives code 44.
     */
    public static int parseCore(
            AppDefinition app,
            String source,
            String context,
            ItemHolder result,
            IntHolder errorPos,
            IntHolder errorLen )
    {
        // Any runtime exception inside the scan or in the called node methods is turned into code
        // 44 by the catch at the end.
        try {
            int rc;

            // Empty text is code 1 with a zero-length span at index 0.
            if (StringUtils.isEmpty(source) == true) {
                result.item = null;
                errorPos.value = 0;
                errorLen.value = 0;
                return 1;
            }

            int textLen = source.length();

            // A fresh parser is created before scanning, even though parsing may still fail; parse
            // and parseAndReport clear it in that case.
            result.item = new FormulaParser();
            // containingFunction is the innermost function collecting arguments. It starts at the
            // root, moves down on '(' and on implicit grouping, and moves back up through parent
            // on ')' and ','.
            FunctionCall containingFunction = (FunctionCall)result.item.root;

            // Decoded text of the quoted literal being read, with escapes resolved. It is replaced
            // at each opening quote and only used when the current operand is a string (precedence
            // 1).
            StringBuilder escapeText = new StringBuilder(source.length());

            // previousValue is the operand being read, or null right after a delimiter or
            // operator. Its fields are reused as bookkeeping: precedence holds the kind code,
            // length the operand's start index in the source, position the code of the operator
            // before it, start that operator's index and end its length.
            Formula previousValue = null;

            /*
             * Position of the backslash of a numeric escape being read, or 0.
             */
            int bracketPos = 0;

            // The operator read since the last operand: its code (see the class header), its
            // length in characters and its index, or -1. They are copied into the next operand and
            // cleared once that operand starts, so a second operator before any operand gives code
            // 30. bracketPos above is always 0 or an index past the opening quote, so 0 safely
            // means no escape.
            int pendingOperator = 0;
            int pendingOperatorLen = 0;
            int operatorPos = -1;

            /*
             * Position of the last parenthesis, comma or operator.
             */
            int lastDelimiterPos = 0;

            // inQuote means inside a string literal. inSpace means a space followed the current
            // operand, so another operand character now means a missing operator. hasDecimal means
            // the current number already has a period.
            boolean inQuote = false;
            boolean inSpace = false;
            boolean hasDecimal = false;

            // Characters consumed by the current operand, counted from previousValue.length. A
            // value of 0 means no operand has started, which most branches use to decide whether a
            // character starts a new operand or continues one.
            int symbolLen = 0;

            int pos = 0;
            while (pos < textLen) {
                char ch = source.charAt(pos);
                // The quote characters are counted in symbolLen, so the operand's span covers
                // them.
                if (ch == '"') {
                    if (inQuote == true) {
                        // A closing quote that arrives before five escape digits have been read is
                        // an unrecognized escape, spanning from the backslash.
                        if (bracketPos > 0) {
                            errorPos.value = bracketPos;
                            errorLen.value = pos - bracketPos;
                            return 9;
                        }
                        inQuote = false;
                    } else {
                        // A quote cannot follow an operand directly: both abc"x" and "a""b" give
                        // code 29 at the offending quote.
                        if (symbolLen != 0) {
                            errorPos.value = pos;
                            errorLen.value = 0;
                            return 29;
                        }
                        // String literal, kind 1 with flags 1. It takes over the pending operator,
                        // which is then cleared, and its length field records the opening quote's
                        // index.
                        previousValue = new FormulaLiteral();
                        previousValue.precedence = 1;
                        previousValue.position = pendingOperator;
                        previousValue.start = operatorPos;
                        previousValue.end = pendingOperatorLen;
                        previousValue.length = pos;
                        previousValue.flags = 1;
                        escapeText = new StringBuilder();
                        inQuote = true;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                    }
                    symbolLen++;
                    pos++;
                    continue;
                }
                if (inQuote == true) {
                    if (bracketPos > 0) {
                        /*
                         * A numeric escape is a backslash followed by five
                         * digits giving the character code.
                         */
                        if (Character.isDigit(ch) == false) {
                            errorPos.value = bracketPos;
                            errorLen.value = pos - bracketPos;
                            return 9;
                        }
                        // escapeLen counts the characters read after the backslash. Example: in
                        // "\00065" the backslash is at index 1 and the fifth digit at index 6,
                        // where escapeLen reaches 5, and the digits 00065 at indexes 2 to 6 give
                        // code 65.
                        int escapeLen = pos - bracketPos;
                        if (escapeLen == 5) {
                            String digits = StringUtils.substringLength(source, bracketPos + 1, 5);
                            int symbol = Integer.valueOf(digits);
                            // Five digits can reach 99999, so codes above 0xFFFF, which do not fit
                            // in a char, are rejected with 9.
                            if (symbol > 0xFFFF) {
                                errorPos.value = bracketPos;
                                errorLen.value = escapeLen;
                                return 9;
                            }
                            escapeText.append((char)symbol);
                            bracketPos = 0;
                        }
                        symbolLen++;
                        pos++;
                        continue;
                    }
                    // Ordinary characters inside quotes are copied as they are.
                    if (ch != '\\') {
                        escapeText.append(ch);
                        symbolLen++;
                        pos++;
                        continue;
                    }
                    // A backslash as the final character leaves the literal open; it is reported
                    // as unclosed quotes, from the opening quote to the end.
                    if (pos == textLen - 1) {
                        errorPos.value = previousValue.length;
                        errorLen.value = textLen - errorPos.value;
                        return 22;
                    }
                    // Two-character escapes: backslash-quote and double backslash give the
                    // character itself; r, n and t give CR, LF and tab. A backslash followed by a
                    // digit starts a numeric escape; the pos += 2 below steps over its first
                    // digit, but the five-digit slice above re-reads it from bracketPos + 1.
                    ch = source.charAt(pos + 1);
                    if (ch == '"') {
                        escapeText.append('"');
                    } else if (ch == '\\') {
                        escapeText.append('\\');
                    } else if (ch == 'r') {
                        if (source.charAt(pos + 2) == '\\') {
                            /*
                             * Suppress the CR if it is followed by an escaped LF.
                             */
                            if (source.charAt(pos + 3) != 'n') {
                                escapeText.append('\r');
                            }
                        } else {
                            escapeText.append('\r');
                        }
                    } else if (ch == 'n') {
                        escapeText.append('\n');
                    } else if (ch == 't') {
                        escapeText.append('\t');
                    } else if (Character.isDigit(ch) == true) {
                        bracketPos = pos;
                    } else {
                        // Any other escaped character is code 9, spanning the backslash and that
                        // character.
                        errorPos.value = pos;
                        errorLen.value = 2;
                        return 9;
                    }
                    symbolLen += 2;
                    pos += 2;
                    continue;
                }
                if (ch == '(') {
                    // A '(' with no operand in progress opens a grouping parenthesis: an unnamed
                    // FunctionCall marked wrapped, which takes over the pending operator and
                    // stores the '(' index in length.
                    if (symbolLen == 0) {
                        FunctionCall openingFunction = new FunctionCall();
                        openingFunction.wrapped = true;
                        openingFunction.position = pendingOperator;
                        openingFunction.start = operatorPos;
                        openingFunction.end = pendingOperatorLen;
                        openingFunction.parent = containingFunction;
                        openingFunction.length = pos;
                        containingFunction = openingFunction;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                    } else {
                        // Otherwise the characters read so far must form a name. Only a field
                        // reference (kind 4) can become a function call, so 5( or "a"( gives 29.
                        if (previousValue.precedence != 4) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                        // The name is the operand's raw source text; in f(x) it is f, read from
                        // index 0 with length 1.
                        String name = StringUtils.substringLength(source, previousValue.length, symbolLen);
                        FunctionCall openingFunction = FunctionCall.parseFunction(name);
                        if (openingFunction.function == FunctionName.undefined) {
                            // An unknown name followed by a space before '(' reads as a field and
                            // then a group with no operator between them (29). Without the space
                            // it is an unknown function (8), spanning the name.
                            if (inSpace == true) {
                                errorPos.value = previousValue.length + symbolLen;
                                errorLen.value = pos - errorPos.value;
                                return 29;
                            }
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                            return 8;
                        }
                        // A known function name separated from its '(' by spaces is rejected with
                        // 27, spanning the spaces.
                        if (inSpace == true) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 27;
                        }
                        // The call replaces the field operand. It inherits that operand's
                        // preceding-operator data and start index, so its length marks the name,
                        // not the parenthesis.
                        openingFunction.position = previousValue.position;
                        openingFunction.start = previousValue.start;
                        openingFunction.end = previousValue.end;
                        openingFunction.parent = containingFunction;
                        openingFunction.length = previousValue.length;
                        containingFunction = openingFunction;
                    }
                    // After '(' a new argument begins: no operand is open, and lastDelimiterPos
                    // points at the parenthesis for missing-argument errors.
                    symbolLen = 0;
                    previousValue = null;
                    lastDelimiterPos = pos;
                    pos++;
                    continue;
                }
                if (ch == ')') {
                    // A ')' while the root is still innermost has no matching '('.
                    if (containingFunction == result.item.root) {
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 28;
                    }
                    // With no operand pending, only an empty call such as f() or () is accepted;
                    // it is closed with symbolLen spanning from its start to this ')'. A trailing
                    // comma, as in f(a,), gives 31 at that comma.
                    if (previousValue == null) {
                        if (containingFunction.parts.size() == 0) {
                            FunctionCall parent = containingFunction.parent;
                            symbolLen = pos - containingFunction.length + 1;
                            pos++;
                            previousValue = containingFunction;
                            inSpace = false;
                            containingFunction = parent;
                            continue;
                        }
                        errorPos.value = lastDelimiterPos;
                        errorLen.value = 1;
                        return 31;
                    }
                    // String operands pass their decoded text; all others pass the raw source
                    // slice they cover.
                    String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                    rc = containingFunction.addArgument(
                            app,
                            previousValue,
                            argumentText,
                            context);
                    // A rejected argument is reported over the operand's own span.
                    if (rc != 0) {
                        errorPos.value = previousValue.length;
                        errorLen.value = symbolLen;
                        return rc;
                    }
                    FunctionCall parent = containingFunction.parent;
                    // The closed call becomes the operand of its parent, spanning from its start
                    // index through this ')': for f(a) at index 0, symbolLen becomes 4.
                    symbolLen = pos - containingFunction.length + 1;
                    lastDelimiterPos = pos;
                    /*
                     * An implicit (unparenthesized) data function is closed
                     * first, and the parenthesis is read again for its parent.
                     */
                    if (containingFunction.precedence == 7
                            && containingFunction.function == FunctionName.data
                            && containingFunction.wrapped == false) {
                        // pos is not advanced, so the same ')' is read again with the parent
                        // innermost; symbolLen is one less so that the implicit function's span
                        // stops before the ')'. Example: in f(a+b), b is added to the implicit
                        // function, which is closed here, and the re-read ')' then adds it to f
                        // and closes f.
                        symbolLen--;
                        previousValue = containingFunction;
                        containingFunction = parent;
                        inSpace = false;
                        continue;
                    }
                    // A real parenthesis is consumed, and the finished call becomes previousValue
                    // so an operator can follow it, as in f(a)+1.
                    pos++;
                    previousValue = containingFunction;
                    containingFunction = parent;
                    inSpace = false;
                    continue;
                }
                if (ch == ',') {
                    // A comma with nothing before it: inside a data grouping it is a misplaced
                    // comma (21); otherwise it is an empty argument (31), spanning from just after
                    // the last delimiter, as in f(,a) or f(a,,b).
                    if (previousValue == null) {
                        if (containingFunction.function == FunctionName.data) {
                            errorPos.value = pos;
                            errorLen.value = 1;
                            return 21;
                        }
                        errorPos.value = 1 + lastDelimiterPos;
                        errorLen.value = pos - errorPos.value;
                        return 31;
                    }
                    // When the innermost function is a data grouping, the comma can only end an
                    // implicit grouping inside a named call. At top level (no parent), or directly
                    // inside another grouping, it gives 21.
                    if (containingFunction.function == FunctionName.data) {
                        if (containingFunction.parent == null) {
                            errorPos.value = pos;
                            errorLen.value = 1;
                            return 21;
                        }
                        if (containingFunction.parent.function == FunctionName.data) {
                            errorPos.value = pos;
                            errorLen.value = 1;
                            return 21;
                        }
                        // The last operand of the grouping is added before the grouping is closed.
                        String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                        rc = containingFunction.addArgument(
                                app,
                                previousValue,
                                argumentText,
                                context);
                        if (rc != 0) {
                            // Code 2 from a data grouping is reported at the operator in front of
                            // the operand, using the operator index and length copied into start
                            // and end; other codes cover the operand itself.
                            if (rc == 2 && containingFunction.function == FunctionName.data) {
                                errorPos.value = previousValue.start;
                                errorLen.value = previousValue.end;
                            } else {
                                errorPos.value = previousValue.length;
                                errorLen.value = symbolLen;
                            }
                            return rc;
                        }
                        // A wrapped grouping came from a literal '(', so a comma inside it is
                        // reported at that '(' as code 28.
                        if (containingFunction.wrapped == true) {
                            errorPos.value = containingFunction.length;
                            errorLen.value = 1;
                            return 28;
                        }
                        if (containingFunction.parent.function == FunctionName.data) {
                            errorPos.value = pos;
                            errorLen.value = 1;
                            return 21;
                        }
                        // Closes the implicit grouping: it becomes the operand and its parent
                        // becomes the innermost function, so the code below adds it as one
                        // argument of the parent.
                        FunctionCall parent = containingFunction.parent;
                        symbolLen = pos - containingFunction.length + 1;
                        previousValue = containingFunction;
                        containingFunction = parent;
                    }
                    String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                    // Adds the finished operand as an argument of whichever function is now
                    // innermost.
                    rc = containingFunction.addArgument(
                            app,
                            previousValue,
                            argumentText,
                            context);
                    if (rc != 0) {
                        if (rc == 2 && containingFunction.function == FunctionName.data) {
                            errorPos.value = previousValue.start;
                            errorLen.value = previousValue.end;
                        } else {
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                        }
                        return rc;
                    }
                    // Starts the next argument with no operand and no space flag.
                    lastDelimiterPos = pos;
                    symbolLen = 0;
                    previousValue = null;
                    inSpace = false;
                    pos++;
                    continue;
                }
                if (ch == '-' && symbolLen == 0) {
                    /*
                     * Handle the minus sign as the start of a negative
                     * number, rather than a subtraction operator.
                     */
                    previousValue = new FormulaLiteral();
                    // The literal inherits the pending operator and then clears it, so in a - -3
                    // the first minus stays the operator and the second starts the number.
                    previousValue.precedence = 2;
                    previousValue.length = pos;
                    previousValue.position = pendingOperator;
                    previousValue.start = operatorPos;
                    previousValue.end = pendingOperatorLen;
                    pos++;
                    // The sign needs a digit after it, optionally after one period: -5 and -.5 are
                    // accepted, while a trailing -, -x or a final -. give 39.
                    if (pos == textLen) {
                        errorPos.value = previousValue.length;
                        errorLen.value = 1;
                        return 39;
                    }
                    ch = source.charAt(pos);
                    if (ch == '.') {
                        if (pos == textLen - 1) {
                            errorPos.value = previousValue.length;
                            errorLen.value = 2;
                            return 39;
                        }
                        pos++;
                        ch = source.charAt(pos);
                        symbolLen = 2;
                    } else {
                        symbolLen = 1;
                    }
                    if (Character.isDigit(ch) == false) {
                        errorPos.value = previousValue.length;
                        errorLen.value = symbolLen;
                        return 39;
                    }
                    // pos now points at the first digit. Because symbolLen is already nonzero, the
                    // digit branch extends this literal instead of starting a new one.
                    operatorPos = -1;
                    pendingOperator = 0;
                    pendingOperatorLen = 0;
                    hasDecimal = false;
                    continue;
                }
                if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '=' || ch =='<' || ch == '>') {
                    /*
                     * Terminate the value currently being parsed and
                     * remember the operator for the next value.
                     */
                    if (pendingOperator != 0) {
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 30;
                    }
                    // An operator needs a left operand: a leading * or (*2 gives 31.
                    if (previousValue == null) {
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 31;
                    }
                    // Operands joined by operators are gathered in a data function. If the
                    // innermost function is a named call, an implicit one is opened at the left
                    // operand's start with no preceding operator, so the call receives the whole
                    // chain as a single argument.
                    if (containingFunction.function != FunctionName.data) {
                        FunctionCall dataFunction = new FunctionCall();
                        dataFunction.length = previousValue.length;
                        dataFunction.position = 0;
                        dataFunction.parent = containingFunction;
                        containingFunction = dataFunction;
                    }
                    String argumentText;
                    if (previousValue.precedence == 1) {
                        argumentText = escapeText.toString();
                    } else {
                        if (previousValue.precedence == 4 && ((FieldReferenceOperand)previousValue).cached == true) {
                            /*
                             * Inside brackets the character belongs to the field name.
                             */
                            symbolLen++;
                            pos++;
                            inSpace = false;
                            continue;
                        }
                        argumentText = StringUtils.substringLength(source, previousValue.length, symbolLen);
                    }
                    rc = containingFunction.addArgument(
                            app,
                            previousValue,
                            argumentText,
                            context);
                    if (rc != 0) {
                        // Same span choice as at the comma: code 2 inside a grouping highlights
                        // the operator that preceded the operand.
                        if (rc == 2 && containingFunction.function == FunctionName.data) {
                            errorPos.value = previousValue.start;
                            errorLen.value = previousValue.end;
                        } else {
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                        }
                        return rc;
                    }
                    // Looks one character ahead to recognise two-character operators; '\0' at the
                    // end means there is none.
                    char next;
                    if (pos < textLen - 1) {
                        next = source.charAt(pos + 1);
                    } else {
                        next = '\0';
                    }
                    // Maps the character to the operator codes in the class header. <> is 7, <= is
                    // 10 and >= is 11, each two characters long, so x<=1 stores 10 and skips both
                    // characters; the reverse spelling => reads as '=' followed by a second
                    // operator, code 30.
                    switch (ch) {
                        case '+': pendingOperator = 1; pendingOperatorLen = 1;
                            break;
                        case '-': pendingOperator = 2; pendingOperatorLen = 1;
                            break;
                        case '*': pendingOperator = 3; pendingOperatorLen = 1;
                            break;
                        case '/': pendingOperator = 4; pendingOperatorLen = 1;
                            break;
                        case '%': pendingOperator = 5; pendingOperatorLen = 1;
                            break;
                        case '=': pendingOperator = 6; pendingOperatorLen = 1;
                            break;
                        case '<':
                            if (next == '>') {
                                pendingOperator = 7;
                                pendingOperatorLen = 2;
                            } else if (next == '=') {
                                pendingOperator = 10;
                                pendingOperatorLen = 2;
                            } else {
                                pendingOperator = 8;
                                pendingOperatorLen = 1;
                            }
                            break;
                        case '>':
                            if (next == '=') {
                                pendingOperator = 11;
                                pendingOperatorLen = 2;
                            } else {
                                pendingOperator = 9;
                                pendingOperatorLen = 1;
                            }
                            break;
                        default:
                            pendingOperatorLen = 1;
                            break;
                    }
                    // The operator becomes the last delimiter, and if nothing follows it, the
                    // end-of-text check reports it with code 31.
                    operatorPos = pos;
                    lastDelimiterPos = operatorPos;
                    symbolLen = 0;
                    previousValue = null;
                    inSpace = false;
                    pos += pendingOperatorLen;
                    continue;
                }
                if (ch == '.') {
                    if (symbolLen == 0) {
                        /*
                         * A leading period starts a decimal number.
                         */
                        previousValue = new FormulaLiteral();
                        // Like a minus sign, a period can start a number such as .5. The period
                        // needs a digit right after it, otherwise 39, and hasDecimal is set so
                        // that a later period gives 35.
                        previousValue.precedence = 2;
                        previousValue.length = pos;
                        previousValue.position = pendingOperator;
                        previousValue.start = operatorPos;
                        previousValue.end = pendingOperatorLen;
                        pos++;
                        if (pos == textLen) {
                            errorPos.value = previousValue.length;
                            errorLen.value = 1;
                            return 39;
                        }
                        if (Character.isDigit(source.charAt(pos)) == false) {
                            errorPos.value = previousValue.length;
                            errorLen.value = 1;
                            return 39;
                        }
                        symbolLen = 1;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                        hasDecimal = true;
                        continue;
                    }
                    else if (inSpace == true) {
                        // A period after a space follows a finished operand. The operand is still
                        // passed to addArgument so that its own error takes priority; if it is
                        // accepted, the period means a missing operator (29).
                        String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                        rc = containingFunction.addArgument(
                                app,
                                previousValue,
                                argumentText,
                                context);
                        if (rc == 0) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                        errorPos.value = previousValue.length;
                        errorLen.value = symbolLen;
                        return rc;
                    }
                    // Inside an operand: a number accepts one period (1.2.3 gives 35 at the
                    // second), a call result cannot take one (29), a string cannot (34), and for
                    // field references and system variables the period joins the name, as in a.b
                    // or @x.y.
                    if (previousValue.precedence == 2) {
                        /*
                         * Check for multiple decimal points in a literal number.
                         */
                        if (hasDecimal == true) {
                            errorPos.value = pos;
                            errorLen.value = 1;
                            return 35;
                        }
                        hasDecimal = true;
                    }
                    else if (previousValue.precedence == 7) {
                        errorPos.value = previousValue.length + symbolLen;
                        errorLen.value = pos - errorPos.value;
                        return 29;
                    }
                    else if (previousValue.precedence != 6 && previousValue.precedence != 4) {
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 34;
                    }
                    symbolLen++;
                    pos++;
                    continue;
                }
                if (ch == '@') {
                    if (symbolLen == 0) {
                        /*
                         * The at sign starts a system variable.
                         */
                        previousValue = new SystemVariable();
                        // System variable operand, kind 6. The '@' counts as its first character,
                        // and the letter branch below adds the rest of the name.
                        previousValue.precedence = 6;
                        previousValue.length = pos;
                        previousValue.position = pendingOperator;
                        previousValue.start = operatorPos;
                        previousValue.end = pendingOperatorLen;
                        pos++;
                        symbolLen = 1;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                        continue;
                    }
                    else if (inSpace == true) {
                        // Same handling as a period after a space: the operand's own argument
                        // error first, otherwise 29.
                        String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                        rc = containingFunction.addArgument(
                                app,
                                previousValue,
                                argumentText,
                                context);
                        if (rc == 0) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                        errorPos.value = previousValue.length;
                        errorLen.value = symbolLen;
                        return rc;
                    }
                    // Inside an operand an '@' is never accepted: after a field or system variable
                    // it is misplaced (32); after a number, string or call result it is a missing
                    // operator (29).
                    if (previousValue.precedence != 2 && previousValue.precedence != 1 && previousValue.precedence != 7) {
                        if (previousValue.precedence == 7) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 32;
                    }
                    errorPos.value = previousValue.length + symbolLen;
                    errorLen.value = pos - errorPos.value;
                    return 29;
                }
                if (Character.isDigit(ch) == true) {
                    if (symbolLen == 0) {
                        // A digit that starts an operand opens a number literal carrying the
                        // pending operator, with hasDecimal cleared.
                        previousValue = new FormulaLiteral();
                        previousValue.precedence = 2;
                        previousValue.length = pos;
                        previousValue.position = pendingOperator;
                        previousValue.start = operatorPos;
                        previousValue.end = pendingOperatorLen;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                        hasDecimal = false;
                    } else {
                        // A digit after a space and a finished operand, as in 1 2, is a missing
                        // operator once the first operand has been accepted.
                        if (inSpace == true) {
                            String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                            rc = containingFunction.addArgument(
                                    app,
                                    previousValue,
                                    argumentText,
                                    context);
                            if (rc == 0) {
                                errorPos.value = previousValue.length + symbolLen;
                                errorLen.value = pos - errorPos.value;
                                return 29;
                            }
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                            return rc;
                        }
                        // Digits cannot directly follow a closed string or call ("a"1 and f(x)1
                        // give 29); after a number, field or system variable they extend it, as in
                        // 12 or field2.
                        if (previousValue.precedence == 1) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                        if (previousValue.precedence == 7) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                    }
                    symbolLen++;
                    pos++;
                    continue;
                }
                if (ch == '_' || Character.isLetter(ch) == true || ch == '$' || ch == '[' || ch == ']' || ch == ':' || ch == '#') {
                    // operatorLen receives the length of AND or OR whenever matchLogicalOperator
                    // finds one at pos.
                    IntHolder operatorLen = new IntHolder();
                    if (symbolLen == 0) {
                        // A name cannot begin with AND or OR. After another operator, as in a +
                        // and b, that is 30; otherwise the keyword has no left operand and gives
                        // 31.
                        if (matchLogicalOperator(source, pos, operatorLen) != 0) {
                            if (pendingOperator != 0) {
                                errorPos.value = pos;
                                errorLen.value = operatorLen.value;
                                return 30;
                            }
                            errorPos.value = pos;
                            errorLen.value = 0;
                            return 31;
                        }
                        /*
                         * A letter starts a field reference.
                         */
                        previousValue = new FieldReferenceOperand();
                        // Field reference, kind 4. A leading '[' sets cached, marking an open
                        // bracket; while it is open, spaces and operator characters become part of
                        // the name.
                        previousValue.precedence = 4;
                        if (ch == '[') ((FieldReferenceOperand)previousValue).cached = true;
                        previousValue.length = pos;
                        previousValue.position = pendingOperator;
                        previousValue.start = operatorPos;
                        previousValue.end = pendingOperatorLen;
                        operatorPos = -1;
                        pendingOperator = 0;
                        pendingOperatorLen = 0;
                        symbolLen++;
                        pos++;
                        continue;
                    }
                    else if (inSpace == true) {
                        // After a space only AND or OR may follow an operand; any other name
                        // character is a missing operator once the operand has been accepted, so a
                        // b gives 29.
                        int operator = matchLogicalOperator(source, pos, operatorLen);
                        if (operator == 0) {
                            String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                            rc = containingFunction.addArgument(
                                    app,
                                    previousValue,
                                    argumentText,
                                    context);
                            if (rc == 0) {
                                errorPos.value = previousValue.length + symbolLen;
                                errorLen.value = pos - errorPos.value;
                                return 29;
                            }
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                            return rc;
                        }
                        if (pendingOperator != 0) {
                            errorPos.value = pos;
                            errorLen.value = operatorLen.value;
                            return 30;
                        }
                        // AND or OR ends the operand just like a symbol operator does: an implicit
                        // data function is opened if needed, and the operand is added.
                        if (containingFunction.function != FunctionName.data) {
                            FunctionCall dataFunction = new FunctionCall();
                            dataFunction.length = previousValue.length;
                            dataFunction.position = 0;
                            dataFunction.parent = containingFunction;
                            containingFunction = dataFunction;
                        }
                        String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                        rc = containingFunction.addArgument(
                                app,
                                previousValue,
                                argumentText,
                                context);
                        if (rc != 0) {
                            if (rc == 2 && containingFunction.function == FunctionName.data) {
                                errorPos.value = previousValue.start;
                                errorLen.value = previousValue.end;
                            } else {
                                errorPos.value = previousValue.length;
                                errorLen.value = symbolLen;
                            }
                            return rc;
                        }
                        pendingOperatorLen = operatorLen.value;
                        // A keyword at the very end of the text, as in a and, has no right operand
                        // and gives 31 at the keyword.
                        if (pos == textLen - operatorLen.value) {
                            errorPos.value = pos;
                            errorLen.value = operatorLen.value;
                            return 31;
                        }
                        // Stores the keyword code, 12 or 13, as the pending operator and skips its
                        // letters.
                        pendingOperator = operator;
                        operatorPos = pos;
                        lastDelimiterPos = operatorPos;
                        symbolLen = 0;
                        previousValue = null;
                        inSpace = false;
                        pos += operatorLen.value;
                        continue;
                    }
                    // Letters right after digits are invalid in a number: 12a gives 38 at the a.
                    if (previousValue.precedence == 2) {
                        errorPos.value = pos;
                        errorLen.value = 1;
                        return 38;
                    }
                    // A letter right after a closing quote must start AND or OR, as in "x"and y;
                    // anything else is 29.
                    if (previousValue.precedence == 1) {
                        pendingOperator = matchLogicalOperator(source, pos, operatorLen);
                        if (pendingOperator == 0) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                    }
                    else if (previousValue.precedence != 7) {
                        if (previousValue.precedence == 4) {
                            /*
                             * Track brackets, inside which spaces and operator
                             * characters belong to the field name.
                             */
                            FieldReferenceOperand operand = (FieldReferenceOperand)previousValue;
                            if (ch == '[') operand.cached = true;
                            else if (ch == ']') operand.cached = false;
                        }
                        // Name characters extend a field or system variable. Inside a field,
                        // letters such as and are part of the name, so AND or OR is recognised
                        // there only after a space.
                        symbolLen++;
                        pos++;
                        continue;
                    }
                    else {
                        // A finished call may be followed directly by AND or OR, as in f(x)or y;
                        // anything else is 29.
                        pendingOperator = matchLogicalOperator(source, pos, operatorLen);
                        if (pendingOperator == 0) {
                            errorPos.value = previousValue.length + symbolLen;
                            errorLen.value = pos - errorPos.value;
                            return 29;
                        }
                    }
                    // For these keyword cases the operand is closed exactly as for a symbol
                    // operator.
                    if (containingFunction.function != FunctionName.data) {
                        FunctionCall dataFunction = new FunctionCall();
                        dataFunction.length = previousValue.length;
                        dataFunction.position = 0;
                        dataFunction.parent = containingFunction;
                        containingFunction = dataFunction;
                    }
                    String argumentText = previousValue.precedence == 1 ? escapeText.toString() : StringUtils.substringLength(source, previousValue.length, symbolLen);
                    rc = containingFunction.addArgument(
                            app,
                            previousValue,
                            argumentText,
                            context);
                    if (rc != 0) {
                        if (rc == 2 && containingFunction.function == FunctionName.data) {
                            errorPos.value = previousValue.start;
                            errorLen.value = previousValue.end;
                        } else {
                            errorPos.value = previousValue.length;
                            errorLen.value = symbolLen;
                        }
                        return rc;
                    }
                    // pendingOperator already holds the keyword code set by matchLogicalOperator;
                    // only its length and index are recorded here.
                    pendingOperatorLen = operatorLen.value;
                    operatorPos = pos;
                    lastDelimiterPos = operatorPos;
                    symbolLen = 0;
                    previousValue = null;
                    pos += operatorLen.value;
                    continue;
                }
                if (ch ==' ') {
                    // Spaces before any operand are ignored. After an operand they set inSpace,
                    // except inside a bracketed field name, where they count as name characters,
                    // as in [first name].
                    if (previousValue != null) {
                        if (previousValue.precedence == 4 && ((FieldReferenceOperand)previousValue).cached == true) {
                            symbolLen++;
                        } else {
                            inSpace = true;
                        }
                    }
                    pos++;
                    continue;
                }
                // Any other character, such as ! or a tab, is an unrecognized item, code 3,
                // spanning that single character.
                errorPos.value = pos;
                errorLen.value = 1;
                return 3;
            }
            /*
             * After scanning, check for unterminated quotes, operators
             * and parentheses.
             */
            if (inQuote == true) {
                // For an unclosed string the span runs from the opening quote, recorded in
                // previousValue.length, to the end of the text.
                errorPos.value = previousValue.length;
                errorLen.value = textLen - errorPos.value;
                return 22;
            }
            if (previousValue == null) {
                // With no final operand, a trailing operator gives 31 at the operator.
                if (pendingOperator != 0) {
                    errorPos.value = operatorPos;
                    errorLen.value = pendingOperatorLen;
                } else {
                    // Without a trailing operator, a call left open as in f( is a parenthesis
                    // mismatch.
                    if (containingFunction != result.item.root) {
                        FunctionCall unclosed = containingFunction;
                        // An implicit data function has no parenthesis of its own, so the
                        // function holding it is reported.
                        while (unclosed.parent != null && unclosed.wrapped == false && unclosed.function == FunctionName.data) {
                            unclosed = unclosed.parent;
                        }
                        // The walk up stops at a wrapped or named function. For a call, length is
                        // the start of the name, so the forward scan finds the '(' itself: for
                        // g(f( the error is at index 3.
                        errorPos.value = unclosed.length;
                        while (source.charAt(errorPos.value) != '(') {
                            errorPos.value++;
                        }
                        errorLen.value = 1;
                        return 28;
                    }
                    // Reached when the text holds no operand at all, for example only spaces; 31
                    // then points at lastDelimiterPos, which is still 0.
                    errorPos.value = lastDelimiterPos;
                    errorLen.value = 1;
                }
                return 31;
            }
            /*
             * Add the final parameter of the final function.
             */
            if (previousValue.precedence == 1) {
                // The last operand goes into whichever function is innermost: decoded text for a
                // string, the raw slice otherwise.
                rc = containingFunction.addArgument(
                        app,
                        previousValue,
                        escapeText.toString(),
                        context);
            } else {
                rc = containingFunction.addArgument(
                        app,
                        previousValue,
                        StringUtils.substringLength(
                                source,
                                previousValue.length,
                                symbolLen),
                        context);
            }
            if (rc != 0) {
                if (rc == 2 && containingFunction.function == FunctionName.data) {
                    errorPos.value = previousValue.start;
                    errorLen.value = previousValue.end;
                } else {
                    errorPos.value = previousValue.length;
                    errorLen.value = symbolLen;
                }
                return rc;
            }
            // A function still open after its last argument, as in f(a or (a+b, is reported at the
            // '(' of the innermost named or parenthesized function, found the same way as above.
            if (containingFunction != result.item.root) {
                FunctionCall unclosed = containingFunction;
                // An implicit data function has no parenthesis of its own, so the function
                // holding it is reported.
                while (unclosed.parent != null && unclosed.wrapped == false && unclosed.function == FunctionName.data) {
                    unclosed = unclosed.parent;
                }
                errorPos.value = unclosed.length;
                while (source.charAt(errorPos.value) != '(') {
                    errorPos.value++;
                }
                errorLen.value = 1;
                return 28;
            }
            // A root of kind 7 is passed to FunctionCall.reduceArithmetic through a SessionHolder;
            // any code it returns is reported over the whole source.
            if (result.item.root.precedence == 7) {
                SessionHolder holder = new SessionHolder();
                holder.session = (FunctionCall)result.item.root;
                rc = FunctionCall.reduceArithmetic(holder);
                if (rc != 0) {
                    errorPos.value = 0;
                    errorLen.value = source.length();
                    return rc;
                }
            }
            // containingFunction is the root here, since the check above has returned otherwise.
            // When isPlainFunction holds, the formula is evaluated once with no session and
            // replaced by a literal of the resulting type: 1 text, 2 number, 3 date.
            if (containingFunction.isPlainFunction() == true) {
                /*
                 * Evaluate it now and keep only the resulting literal.
                 */
                PageHolder page = new PageHolder();
                rc = result.item.root.evaluate(
                        null,
                        page);
                if (rc != 0) {
                    // An evaluation failure is reported from the root's start with a length equal
                    // to pos, which is the full text length after the scan.
                    errorPos.value = containingFunction.length;
                    errorLen.value = pos;
                    return rc;
                }
                FormulaLiteral literal = new FormulaLiteral();
                literal.flags = page.page.type;
                // The literal keeps the root's preceding-operator code and start index.
                literal.position = result.item.root.position;
                literal.length = result.item.root.length;
                switch(literal.flags) {
                    case 1:
                        literal.text = page.page.text;
                        literal.precedence = 1;
                        break;
                    case 2:
                        literal.number = page.page.number;
                        literal.precedence = 2;
                        break;
                    case 3:
                        literal.date = page.page.date;
                        literal.precedence = 3;
                        break;
                }
                result.item.root = literal;
            } else {
                // A root holding exactly one part is replaced by that part, so a single operand
                // becomes the root itself.
                if (containingFunction.parts.size() == 1) {
                    result.item.root = containingFunction.parts.get(0);
                }
            }
        }
        catch (Exception e) {
            // Any exception clears the item and gives 44 with an empty span at index 0.
            result.item = null;
            errorPos.value = 0;
            errorLen.value = 0;
            return 44;
        }
        // Success leaves errorPos at -1 and errorLen at 0.
        errorPos.value = -1;
        errorLen.value = 0;

        return 0;
    }


    /*
     * Checks for a logical operator (AND = 12, OR = 13) at the position
     * and puts its length into len; returns 0 if there is none.
     */
    private static int matchLogicalOperator(
            String str,
            int pos,
            IntHolder len )
    {
        // len stays 0 on every non-match, so callers can reuse one holder.
        len.value = 0;

        // AND matches case-insensitively and only as a whole word: the fourth character must not
        // be a letter or '_', so android stays a name while and b and AND( match. Digits are not
        // checked, so and1 still matches.
        if (str.charAt(pos) == 'A' || str.charAt(pos) == 'a') {
            int textLen = str.length();
            // With fewer than three characters left there is no match, which also keeps the
            // substring in range.
            if (textLen < pos + 3) {
                return 0;
            }
            String text = StringUtils.substringLength(str, pos, 3).toLowerCase(Locale.US);
            if (text.charAt(1) != 'n') {
                return 0;
            }
            if (text.charAt(2) != 'd') {
                return 0;
            }
            if (str.length() > pos + 3) {
                if (str.charAt(pos + 3) == '_' || Character.isLetter(str.charAt(pos + 3)) == true) {
                    /*
                     * The letters are the start of a longer name.
                     */
                    return 0;
                }
            }
            len.value = 3;
            return 12;
        }

        // OR works the same way: or followed by the end of text, or by a character that is neither
        // a letter nor '_', gives 13, while order does not.
        if (str.charAt(pos) == 'O' || str.charAt(pos) == 'o') {
            int textLen = str.length();
            if (textLen < pos + 2) {
                return 0;
            }
            String text = StringUtils.substringLength(str, pos, 2).toLowerCase(Locale.US);
            if (text.charAt(1) != 'r') {
                return 0;
            }
            if (str.length() > pos + 2) {
                /*
                 * The letters are the start of a longer name.
                 */
                if (str.charAt(pos + 2) == '_' || Character.isLetter(str.charAt(pos + 2)) == true) {
                    return 0;
                }
            }
            len.value = 2;
            return 13;
        }

        return 0;
    }


    /*
     * Tells whether the identifier in source occurs in the context text.
     */
    public static boolean isValidExpression(
            String context,
            String source )
    {
        // An empty context or source, or a source that trims to nothing, is not valid.
        if (StringUtils.isEmpty(context)) return false;
        if (StringUtils.isEmpty(source)) return false;

        source = source.trim();
        if (source.length() == 0) return false;

        // With replaceWith null, replaceIdentifier returns 1 at the first occurrence and 0
        // otherwise; a source starting with anything other than '@' or a letter also gives 0.
        // Example: source total with context total+1 gives true, while context "total" gives false
        // because quoted text is skipped.
        return (replaceIdentifier(
                context,
                source,
                null,
                null) != 0);
    }


    public int calculate(
            ClientSession session )
    {
        // Evaluates into the value field; a missing root gives 1 without touching the session.
        if (root == null) {
            return 1;
        }

        // status starts at 44, so an exception from evaluate leaves that code in place. Both the
        // catch and the failure branch below then add lines to the session.
        int status = 44;
        try {
            status = root.evaluate(
                    session,
                    value);
        }
        catch (Exception e) {
            session.addErrorLine(e.getMessage());
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
        }

        if (status != 0) {
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
            // Clearing flags makes getResultType report 0 after the failed evaluation.
            root.flags = 0;
        }

        return status;
    }


    public int calculate(
            ClientSession session,
            PageHolder page )
    {
        // Evaluates into the caller's holder instead of value. On a null root or an exception the
        // holder gets a fresh Value, so the caller does not read an earlier page in those cases.
        if (root == null) {
            page.page = new Value();
            return 1;
        }

        int status = 44;
        try {
            status = root.evaluate(
                    session,
                    page );
        }
        catch (Exception e) {
            // The stack trace goes to standard error as well as the lines added to the session.
            e.printStackTrace();
            session.addErrorLine(e.getMessage());
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
            page.page = new Value();
        }

        if (status != 0) {
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
            root.flags = 0;
        }

        return status;
    }


    public int calculate(
            ClientSession session,
            PageHolder page,
            boolean dispatch)
    {
        // Same as the two-argument form, except that it calls evaluateWithFlag and passes dispatch
        // through to it.
        if (root == null) {
            page.page = new Value();
            return 1;
        }

        int status = 44;
        try {
            status = root.evaluateWithFlag(
                    session,
                    page,
                    dispatch );
        }
        catch (Exception e) {
            e.printStackTrace();
            session.addErrorLine(e.getMessage());
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
            page.page = new Value();
        }

        if (status != 0) {
            session.addErrorLine(getErrorMessage(
                    session,
                    status));
            root.flags = 0;
        }

        return status;
    }


    public static String getErrorMessage(
            ClientSession session,
            int status )
    {
        // Maps each status code to its message text by key through Messages.get. A code with no
        // case, such as 45 or 48, gives the number, a space, and the generic undescribed text.
        String text = "";

        switch (status) {
            case 0:
                text = Messages.get("FormErr_none");
                break;
            case 1:
                text = Messages.get("FormErr_noFormula");
                break;
            case 2:
                text = Messages.get("FormErr_unallowedOperation");
                break;
            case 3:
                text = Messages.get("FormErr_unrecognizedItem");
                break;
            case 4:
                text = Messages.get("FormErr_invalidRecordSet");
                break;
            case 5:
                text = Messages.get("FormErr_recordSetNotOpen");
                break;
            case 6:
                text = Messages.get("FormErr_recordSetAccess");
                break;
            case 7:
                text = Messages.get("FormErr_unrecognizedSysvar");
                break;
            case 8:
                text = Messages.get("FormErr_unrecognizedFunction");
                break;
            case 9:
                text = Messages.get("FormErr_unrecognizedEscape");
                break;
            case 10:
                text = Messages.get("FormErr_unrecognizedOperator");
                break;
            case 11:
                text = Messages.get("FormErr_unrecognizedProperty");
                break;
            case 12:
                text = Messages.get("FormErr_controlWithoutProperty");
                break;
            case 13:
                text = Messages.get("FormErr_unrecognizedControlProperty");
                break;
            case 14:
                text = Messages.get("FormErr_inaccessibleControlProperty");
                break;
            case 15:
                text = Messages.get("FormErr_formWithoutProperty");
                break;
            case 16:
                text = Messages.get("FormErr_unrecognizedFormProperty");
                break;
            case 17:
                text = Messages.get("FormErr_inaccessibleFormProperty");
                break;
            case 18:
                text = Messages.get("FormErr_parameterCountWrong");
                break;
            case 19:
                text = Messages.get("FormErr_parameterTypeWrong");
                break;
            case 20:
                text = Messages.get("FormErr_parameterTypeMismatch");
                break;
            case 21:
                text = Messages.get("FormErr_commaNotInFunction");
                break;
            case 22:
                text = Messages.get("FormErr_unclosedQuotes");
                break;
            case 23:
                text = Messages.get("FormErr_invalidFormatMask");
                break;
            case 24:
                text = Messages.get("FormErr_dateFmtStrMismatch");
                break;
            case 25:
                text = Messages.get("FormErr_unableToParseDate");
                break;
            case 26:
                text = Messages.get("FormErr_stringWrongLength");
                break;
            case 27:
                text = Messages.get("FormErr_illegalSpaces");
                break;
            case 28:
                text = Messages.get("FormErr_mismatchedParenthesis");
                break;
            case 29:
                text = Messages.get("FormErr_missingOperator");
                break;
            case 30:
                text = Messages.get("FormErr_multipleOperators");
                break;
            case 31:
                text = Messages.get("FormErr_missingParameter");
                break;
            case 32:
                text = Messages.get("FormErr_misplacedSysvar");
                break;
            case 33:
                text = Messages.get("FormErr_misplacedProperty");
                break;
            case 34:
                text = Messages.get("FormErr_misplacedDecimal");
                break;
            case 35:
                text = Messages.get("FormErr_multipleDecimals");
                break;
            case 36:
                text = Messages.get("FormErr_divideByZero");
                break;
            case 37:
                text = Messages.get("FormErr_modulusByZero");
                break;
            case 38:
                text = Messages.get("FormErr_invalidNumericCharacter");
                break;
            case 39:
                text = Messages.get("FormErr_incompleteNumber");
                break;
            case 40:
                text = Messages.get("FormErr_valueOutOfRange");
                break;
            case 41:
                text = Messages.get("FormErr_nonIntegerValue");
                break;
            case 42:
                text = Messages.get("FormErr_nonNumericString");
                break;
            case 43:
                text = Messages.get("FormErr_fieldNameDoesNotApply");
                break;
            case 44:
                text = Messages.get("FormErr_formulaException");
                break;
            case 46:
                text = Messages.get("FormErr_sysvarWithoutProperty");
                break;
            case 47:
                text = Messages.get("FormErr_invalidCultureSpecification");
                break;
            default:
                text = String.valueOf(status) + " " + Messages.get("FormErr_undescribed");
                break;
        }

        return text;
    }


    /*
     * Looks for comparisons of the field "what" in every OR branch of the
     * formula.  If all branches compare it the same way with the same value,
     * returns the comparison operator and puts the value formula into
     * result.item; otherwise returns 0.
     */
    public int findMatchingField(
            String what,
            ItemHolder result )
    {
        // The search starts at the root, which must be a data FunctionCall; a literal or
        // single-operand root gives 0.
        FunctionCall fieldReference = null;

        result.item = null;

        ItemHolder tempHolder = new ItemHolder();

        if (root instanceof FunctionCall) {
            fieldReference = (FunctionCall)root;
        } else {
            return 0;
        }

        if (fieldReference.function != FunctionName.data) {
            return 0;
        }

        // Nested groupings that have a single part, as produced by ((x = 1)), are unwrapped until
        // a data function with several parts is reached. A single non-function part or a named
        // function ends the search with 0.
        while (fieldReference.parts.size() == 1) {
            if (fieldReference.parts.get(0).precedence == 7) {
                fieldReference = (FunctionCall)fieldReference.parts.get(0);
            } else {
                return 0;
            }
            if (fieldReference.function != FunctionName.data) {
                return 0;
            }
        }

        IntHolder operator = new IntHolder();

        // The expression is split at OR (13), each branch at AND (12), and each term at its
        // comparison. status holds the first comparison code found and result.item the formula for
        // its value; later matches must agree on both.
        ArrayList<FunctionCall> orGroups = fieldReference.splitByOperator(13);
        int matchedGroups = 0;
        int status = 0;
        for (int ii = 0; ii < orGroups.size(); ii++) {
            ArrayList<FunctionCall> andGroups = orGroups.get(ii).splitByOperator(12);
            boolean matched = false;
            for (int jj = 0; jj < andGroups.size(); jj++) {
                ArrayList<FunctionCall> comparison = andGroups.get(jj).splitByComparison(operator);
                // A term with no comparison is searched recursively, which covers a parenthesized
                // sub-expression; its code and value must agree with earlier matches.
                if (comparison.size() == 1) {
                    FormulaParser tempParser = new FormulaParser();
                    tempParser.root = comparison.get(0);
                    int found = tempParser.findMatchingField(
                            what,
                            tempHolder);
                    if (found != 0) {
                        if (status == 0) {
                            result.item = tempHolder.item;
                            status = found;
                        }
                        else {
                            if (found != status) {
                                result.item = null;
                                return 0;
                            }
                            // Two values count as the same only when their toString texts are
                            // equal.
                            if (tempHolder.item.toString().equals(result.item.toString()) == false) {
                                result.item = null;
                                return 0;
                            }
                        }
                        matched = true;
                    }
                }
                else if (comparison.size() == 2) {
                    FunctionCall leftTemp = comparison.get(0);
                    Formula leftSide = leftTemp.parts.get(0);
                    FunctionCall rightTemp = comparison.get(1);
                    Formula rightSide = rightTemp.parts.get(0);
                    // Field on the left: x > 5 takes code 9 from the right part's position, which
                    // parseCore set to the operator in front of that operand, and uses the right
                    // side as the value formula. Only the first part of the left side is compared
                    // with what, and the right side must be a single part.
                    if (rightTemp.parts.size() == 1 && leftSide.toString().equals(what) == true) {
                        if (status == 0) {
                            status = rightSide.position;
                            result.item = new FormulaParser();
                            result.item.root = comparison.get(1);
                        }
                        else {
                            if (rightSide.position != status) {
                                result.item = null;
                                return 0;
                            }
                            if (rightTemp.toString().equals(result.item.toString()) == false) {
                                result.item = null;
                                return 0;
                            }
                        }
                        matched = true;
                    }
                    else if (rightTemp.parts.size() == 1 && rightSide.toString().equals(what) == true) {
                        /*
                         * The field is on the right side, so the
                         * comparison gets mirrored.
                         */
                        int reversal = rightSide.position;
                        // Mirroring swaps < with > and <= with >=, and keeps = and <>, so 5 < x
                        // gives 9 as if written x > 5. Any other operator, such as +, makes the
                        // whole search fail.
                        switch (reversal) {
                            case 6:
                            case 7:
                                break;
                            case 8:
                                reversal = 9;
                                break;
                            case 9:
                                reversal = 8;
                                break;
                            case 10:
                                reversal = 11;
                                break;
                            case 11:
                                reversal = 10;
                                break;
                            default:
                                result.item = null;
                                return 0;
                        }
                        if (status == 0) {
                            result.item = new FormulaParser();
                            result.item.root = comparison.get(0);
                            status = reversal;
                        }
                        else {
                            if (reversal != status) {
                                result.item = null;
                                return 0;
                            }
                            if (leftTemp.toString().equals(result.item.toString()) == false) {
                                result.item = null;
                                return 0;
                            }
                        }
                        matched = true;
                    }
                }
                else {
                    result.item = null;
                    return 0;
                }
            }
            // A branch counts once if any of its AND terms matched.
            if (matched == true) {
                matchedGroups++;
            }
        }
        // Every OR branch must constrain the field. For x = 1 OR y = 2 the second branch has no
        // match, so the result is 0 and result.item is cleared; for x = 1 OR x = 1 AND y = 2 both
        // branches match with code 6 and value 1.
        if (matchedGroups < orGroups.size()) {
            status = 0;
        }

        if (status == 0) {
            result.item = null;
        }

        return status;
    }


    /**
     * Counts the occurrences of an identifier in the context text, replacing
     * each with replaceWith if that is given.  With replaceWith null, returns
     * 1 at the first occurrence.  If array is given, the field names found are
     * collected into it instead.
     *
     * Symbol types: 0 = none, 1 = quoted string, 2 = number, 4 = field,
     * 6 = system variable.
     */
    private static int replaceIdentifier(
            String context,
            String searchFor,
            String replaceWith,
            ArrayList<String> array)
    {
        // An empty context counts nothing.
        if (StringUtils.isEmpty(context)) return 0;

        int textLen = context.length();

        int pendingSymbolType;
        boolean pathSearch = false;

        String symbolText;
        // In search mode the target is uppercased once, and its first character picks the symbol
        // kind to compare: '@' for system variables (6), a letter for fields (4). A period in the
        // target makes periods part of field symbols; any other first character returns 0. In
        // collect mode only field symbols are considered.
        if (array == null) {
            symbolText = searchFor.toUpperCase(Locale.US);
            char ch = symbolText.charAt(0);
            if (ch == '@') {
                pendingSymbolType = 6;
            }
            else if (Character.isLetter(ch)) {
                int n = symbolText.indexOf(".");
                if (n >= 0) {
                    pathSearch = true;
                }
                pendingSymbolType = 4;
            }
            else {
                return 0;
            }
        } else {
            pendingSymbolType = 4;
            symbolText = searchFor;
        }

        // result is the working copy of the context. Replacements are made in it and scanning
        // continues on the edited text, with textLen updated. symbolPos, symbolLen and symbolType
        // describe the symbol being read, type 0 meaning none.
        String result = context;
        boolean inQuote = false;
        int symbolLen = 0;
        int symbolType = 0;
        int symbolPos = -1;
        int status = 0;
        int pos = 0;

        while (pos < textLen) {
            char ch = result.charAt(pos);
            // A closing quote discards the quoted symbol, so names inside quoted text never match.
            // An opening quote first checks the symbol that it ends and then starts a type-1
            // quoted symbol.
            if (ch == '"') {
                if (inQuote == true) {
                    symbolLen = 0;
                    symbolType = 0;
                    inQuote = false;
                    symbolPos = -1;
                } else {
                    if (symbolType == pendingSymbolType
                            && StringUtils.substringLength(result, symbolPos, symbolLen).toUpperCase(Locale.US).compareTo(symbolText) == 0) {
                        if (replaceWith == null) {
                            return 1;
                        }
                        // After a replacement, pos moves to the end of the inserted text in the
                        // edited copy.
                        result = result.substring(0, symbolPos) + replaceWith + result.substring(symbolLen + symbolPos);
                        textLen = result.length();
                        pos = symbolPos + replaceWith.length();
                        status++;
                    }
                    symbolPos = pos;
                    symbolLen = 1;
                    symbolType = 1;
                    inQuote = true;
                }
                pos++;
                continue;
            }
            if (inQuote == true) {
                // Inside quotes a backslash also consumes the next character, so an escaped quote
                // does not end the string.
                symbolLen++;
                pos++;
                if (ch == '\\' && pos != textLen - 1) {
                    symbolLen++;
                    pos++;
                }
                continue;
            }
            // A '(' resets the symbol without checking it, so a name directly before '(' (a
            // function name) is never counted; with a space in between, the space ends and checks
            // it first.
            if (ch == '(') {
                pos++;
                symbolLen = 0;
                symbolType = 0;
                symbolPos = -1;
                continue;
            }
            if (ch == '.') {
                // A period inside a symbol of the searched kind: for a plain target the part
                // before it is compared, so searching total matches the head of total.sum. For a
                // path target nothing is compared here and the period is kept, so the full dotted
                // text is compared when the symbol ends.
                if (symbolType == pendingSymbolType) {
                    /*
                     * When a path is searched for, the period is part of the symbol.
                     */
                    if (pathSearch == false
                            && StringUtils.substringLength(result, symbolPos, symbolLen).toUpperCase(Locale.US).compareTo(symbolText) == 0) {
                        if (replaceWith == null) {
                            return 1;
                        }
                        result = result.substring(0, symbolPos) + replaceWith + result.substring(symbolLen + symbolPos);
                        textLen = result.length();
                        pos = replaceWith.length() + symbolPos;
                        symbolLen = replaceWith.length();
                        status++;
                    }
                    symbolLen++;
                    pos++;
                    continue;
                }
                // A period extends a number, or starts one when no symbol is open, as in .5. In
                // other cases it falls through and ends the symbol like any other delimiter.
                if (symbolType == 2) {
                    symbolLen++;
                    pos++;
                    continue;
                }
                if (symbolType == 0) {
                    symbolPos = pos;
                    pos++;
                    symbolType = 2;
                    symbolLen = 1;
                    continue;
                }
            }
            // An '@' always begins a system-variable symbol. If the symbol just before it matches,
            // that symbol is replaced first, and the new one starts right after the inserted text.
            if (ch == '@') {
                if (symbolType == pendingSymbolType
                        && StringUtils.substringLength(result, symbolPos, symbolLen).toUpperCase(Locale.US).compareTo(symbolText) == 0) {
                    if (replaceWith == null) {
                        return 1;
                    }
                    result = result.substring(0, symbolPos) + replaceWith + result.substring(symbolLen + symbolPos);
                    textLen = result.length();
                    symbolPos += replaceWith.length();
                    status++;
                } else {
                    symbolPos = pos;
                }
                pos = symbolPos + 1;
                symbolLen = 1;
                symbolType = 6;
                continue;
            }
            // Digits start a number when no symbol is open and otherwise extend the current
            // symbol, so x1 stays a field name while 1x is a number and never matches.
            if (Character.isDigit(ch) == true) {
                if (symbolLen == 0) {
                    symbolPos = pos;
                    symbolType = 2;
                    symbolLen = 1;
                } else {
                    symbolLen++;
                }
                pos++;
                continue;
            }
            if (ch != '_' && Character.isLetter(ch) == false) {
                /*
                 * Any other character ends the current symbol.
                 */
                if (symbolType == pendingSymbolType) {
                    // Search mode compares the finished symbol case-insensitively. Collect mode
                    // adds each distinct field name as written, skipping the words AND and OR.
                    if (array == null) {
                        String comparisonText = StringUtils.substringLength(result, symbolPos, symbolLen);
                        if (comparisonText.toUpperCase(Locale.US).compareTo(symbolText) == 0) {
                            if (replaceWith == null) {
                                return 1;
                            }
                            result = result.substring(0, symbolPos) + replaceWith + result.substring(symbolLen + symbolPos);
                            textLen = result.length();
                            pos = replaceWith.length() + symbolPos;
                            status++;
                        }
                    }
                    else if (matchLogicalOperator(result, symbolPos, new IntHolder()) == 0) {
                        String comparisonText = StringUtils.substringLength(result, symbolPos, symbolLen);
                        if (array.contains(comparisonText) == false) {
                            array.add(comparisonText);
                        }
                    }
                }
                // The delimiter itself is skipped, and no symbol is open afterwards.
                pos++;
                symbolLen = 0;
                symbolType = 0;
                symbolPos = -1;
                continue;
            }
            // Letters and '_' start a field symbol, or extend the current symbol whatever its
            // type.
            if (symbolLen == 0) {
                symbolPos = pos;
                symbolLen = 1;
                symbolType = 4;
            }
            else {
                symbolLen++;
            }
            pos++;
        }
        // The symbol still open at the end of the text gets the same check as at a delimiter.
        if (symbolType == pendingSymbolType) {
            if (array == null) {
                String comparisonText = StringUtils.substringLength(result, symbolPos, symbolLen);
                if (comparisonText.toUpperCase(Locale.US).compareTo(symbolText) == 0) {
                    if (replaceWith == null) {
                        return 1;
                    }
                    result = result.substring(0, symbolPos) + replaceWith + result.substring(symbolPos + symbolLen);
                    status++;
                }
            }
            else if (matchLogicalOperator(result, symbolPos, new IntHolder()) == 0) {
                String comparisonText = StringUtils.substringLength(result, symbolPos, symbolLen);
                if (array.contains(comparisonText) == false) {
                    array.add(comparisonText);
                }
            }
        }

        // status counts replacements. In search mode without replaceWith it is 0 here, because any
        // match returns 1 early.
        return status;
    }

}
