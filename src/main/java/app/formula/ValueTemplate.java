package app.formula;

import java.util.Date;

/**
 * <p>A ValueTemplate holds a literal value together with its offset and
 * length in an expression.</p>
 * 
 */
class ValueTemplate {
    public int     type;   //this is actually an enumerated data type
    public String  text;       //member used for words
    public double  number;     //member used for numbers
    public Date    date;       //member used for dates
    public int     offset;     //offset from start of expression
    public int     length;     //length of original template
    
    //Constructors
    
    ValueTemplate() {
        this.type = Value.UNDEFINED;
        this.offset = 0;
    }
    ValueTemplate(String text, int offset, int length) {
        this.type = Value.TEXT;
        this.text = text;
        this.number = 0.0;
        this.date = new Date();
        this.offset = offset;
        this.length = length;
    }
    ValueTemplate(double number, int offset, int length) {
        this.type = Value.NUMBER;
        this.text = "";
        this.number = number;
        this.date = new Date();
        this.offset = offset;
        this.length = length;
    }
    ValueTemplate(Date date, int offset, int length) {
        this.type = Value.DATE_TIME;
        this.text = "";
        this.number = 0.0;
        this.date = date;
        this.offset = offset;
        this.length = length;
    }
       
}
