package app.formula;

import java.util.Date;
import java.util.Objects;

/**
 * <p>A Value is a typed variant.  It can represent a Date, Word, or Number.
 * The type is identified by the member named type.</p>
 * 
 */
public class Value {
    
    //Fields
    
    public int     type;   //this is actually an enumerated data type
    public String  text;       //member used for words
    public double  number;     //member used for numbers
    public Date    date;       //member used for dates
    
    //value types
    public static final int UNDEFINED = 0;
    public static final int TEXT      = 1;
    public static final int NUMBER    = 2;
    public static final int DATE_TIME = 3;
    
    //Constructors
  
    public Value() {
        this.type = Value.UNDEFINED;
        this.text = null;
        this.number = 0.0;
        this.date = null;
    }
    public Value(String text) {
        this.type = Value.TEXT;
        this.text = text;
        this.number = 0.0;
        this.date = null;
    }
    public Value(double number) {
        this.type = Value.NUMBER;
        this.text = null;
        this.number = number;
        this.date = null;
    }
    public Value(boolean value) {
        this.type = Value.NUMBER;
        this.text = null;
        this.number = (value) ? 1.0 : 0.0;
        this.date = null;
    }
    public Value(Date date) {
        this.type = Value.DATE_TIME;
        this.text = null;
        this.number = 0.0;
        this.date = date;
    }
    
    //Methods

    /**
     * Return the string representation of this Value.  The definition of
     * the string representation of this Value depends on what type of
     * Value it is.  For a numeric value, the value will be converted to a
     * string and returned.  For a date value, the date's string form will be
     * returned.  For a word, the word's value will be returned.
     * @return a String
     */
    public String toString() {
        switch (this.type) {
        case NUMBER:    return String.valueOf(number);
        case DATE_TIME: return String.valueOf(date);
        case TEXT:      return text;
        case UNDEFINED:
        default:        return text;
        }
    }
    
    /**
     * Two Value objects are the same, if they are of the same type, and their
     * values (number, text) or date are the same.  Dates are compared by
     * the instant they hold, numbers exactly, and text case-sensitively.
     * @param value1
     * @param value2
     * @return Boolean
     */
    public static boolean sameValue(Value value1, Value value2) {
        if (value1.type != value2.type) return false;
        switch (value1.type) {
        case UNDEFINED:
        	return false;
        case TEXT:
            return value1.text.equals(value2.text);
        case DATE_TIME:
            return Objects.equals(value1.date, value2.date);
        case NUMBER:
            return value1.number == value2.number;
        default:
            return false;
        }
    }
}
