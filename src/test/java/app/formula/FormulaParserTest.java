/*
 * Parses and evaluates formulas with no session and no app items, passing null for both. parsed
 * requires parse and calculate to return 0 and returns the evaluated item so its number, text or
 * result type can be read. parseError calls parseCore directly to get its error code and fill the
 * position holder. Some tests replace a parsed argument or print the parse tree back instead of
 * evaluating the text.
 */
package app.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.IntHolder;
import app.util.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Formulas as the engine parses and evaluates them (no app items referenced, no session). */
@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest {

    private static FormulaParser parsed(String source) {
        ItemHolder holder = new ItemHolder();
        // The source is the assertion message, so a failure names the formula.
        assertEquals(source, 0, FormulaParser.parse(null, source, null, holder));
        assertEquals(source, 0, holder.item.calculate(null));
        return holder.item;
    }

    private static int parseError(String source, IntHolder pos) {
        ItemHolder holder = new ItemHolder();
        return FormulaParser.parseCore(null, source, null, holder, pos, new IntHolder());
    }

    @Test
    public void operatorsFollowPrecedenceAndParentheses() {
        assertEquals(7.0, parsed("1+2*3").getNumber(), 0);
        assertEquals(9.0, parsed("(1+2)*3").getNumber(), 0);
        assertEquals(1.0, parsed("7%3").getNumber(), 0);
        assertEquals(2.5, parsed("10/4").getNumber(), 0);
        // Subtraction groups from the left: (10-3)-3 = 4, whereas grouping from the right would
        // give 10.
        assertEquals(4.0, parsed("10-3-3").getNumber(), 0);
        // A comparison has result type 2 and a number value, 1.0 for true and 0.0 for false,
        // unlike the type 1 of a text join.
        assertEquals(2, parsed("1+2*3=7").getResultType());
        assertEquals(1.0, parsed("1+2*3=7").getNumber(), 0);
        assertEquals(1.0, parsed("2<=2").getNumber(), 0);
        assertEquals(0.0, parsed("3<>3").getNumber(), 0);
    }

    @Test
    public void textJoinsAndConvertsThroughFunctions() {
        assertEquals("ab", parsed("\"a\"+\"b\"").getText());
        assertEquals(1, parsed("\"a\"+\"b\"").getResultType());
        assertEquals(3.0, parsed("Length(\"abc\")").getNumber(), 0);
        assertEquals("ABC", parsed("ToUpper(\"abc\")").getText());
        assertEquals("bc", parsed("SubStr(\"abcd\",2,2)").getText());
        assertEquals(12.5, parsed("Val(\"12.5\")").getNumber(), 0);
        assertEquals("yes", parsed("IfElse(2>1,\"yes\",\"no\")").getText());
    }

    @Test
    public void errorsAreReportedWithTheirCodeAndPlace() {
        IntHolder pos = new IntHolder();
        assertEquals(22, parseError("\"abc", pos));      // unclosedQuotes
        assertEquals(28, parseError("(1+2", pos));       // mismatchedParenthesis
        assertEquals(8, parseError("NoSuch(1)", pos));   // unrecognizedFunction
        assertEquals(1, parseError("", pos));            // noFormula
        assertEquals(36, parseError("1/0", pos));        // divideByZero, found while parsing
    }

    @Test
    public void andOrRightAfterAClosingQuoteJoinsTheComparisons() {
        // There is no space between the closing quote and and/or, yet the word must still split
        // off as the operator. Here true and true gives 1.0, and false or false gives 0.0.
        assertEquals(1.0, parsed("\"a\"=\"a\"and 2>1").getNumber(), 0);
        assertEquals(0.0, parsed("\"a\"=\"b\"or 1>2").getNumber(), 0);
    }

    @Test
    public void twoDatesHoldingTheSameInstantAreTheSameValue() {
        // 86400000 ms is one day after the epoch. Two separate Date objects holding that instant
        // must compare as the same value, not as the same reference.
        assertTrue(Value.sameValue(new Value(new Date(86400000L)), new Value(new Date(86400000L))));
    }

    @Test
    public void repeatedJulianLettersGiveTheYearAndDayOfYearAsOneNumber() {
        ItemHolder holder = new ItemHolder();
        assertEquals(0, FormulaParser.parse(null, "Format(@_Date,\"JJJJJJ\")", null, holder));
        // a date value in place of @_Date, which gives text
        FormulaLiteral day = new FormulaLiteral();
        day.flags = Value.DATE_TIME;
        day.date = new GregorianCalendar(2024, Calendar.FEBRUARY, 5).getTime();
        ((FunctionCall) holder.item.root).parts.set(0, day);
        assertEquals(0, holder.item.calculate(null));
        // The chosen day is the 36th of its year, so the text has to end with the two-digit year
        // followed by the zero-padded day number 036. The full text is the failure message.
        assertTrue(holder.item.getText(), holder.item.getText().endsWith("124036"));
    }

    @Test
    public void aUserVariableWithItsFieldPrintsAsItIsWritten() {
        ItemHolder holder = new ItemHolder();
        assertEquals(0, FormulaParser.parse(null, "@_User.LoginID", null, holder));
        assertEquals("@_User.LoginID", holder.item.toString());
    }

    @Test
    public void aFunctionWithoutArgumentsPrintsAsItIsWritten() {
        ItemHolder holder = new ItemHolder();
        assertEquals(0, FormulaParser.parse(null, "GenerateGUID()", null, holder));
        assertEquals("GenerateGUID()", holder.item.toString());
    }

    @Test
    public void aPaddingSpecOfOnlyDigitsPadsTheTextToThatLength() {
        // A digits-only spec gives a fixed width: "ab" is padded with spaces to 5 characters and
        // "abcdef" is cut to 3.
        assertEquals("ab   ", parsed("Format(\"ab\",\"5\")").getText());
        assertEquals("abc", parsed("Format(\"abcdef\",\"3\")").getText());
    }
}
