/*
 * Names the settings an image entry may carry. Each constant holds the short code used in the
 * entry text, and toString returns that code.
 */
package app.printing.zebra;

import java.security.InvalidParameterException;

public enum PrinterParameter {

    ImagePath("ip"),
    HorizontalDotWidth("dw"),
    PrinterLanguage("pl");

    private final String code;

    PrinterParameter(String code) {
        this.code = code;
    }

    /**
     * Only "dw" and "pl" are accepted; any other code, "ip" included, throws
     * InvalidParameterException. The image path is read by position, not by code.
     */
    public static PrinterParameter fromCode(String code) {
        if ("dw".equals(code))
            return HorizontalDotWidth;
        else if ("pl".equals(code))
            return PrinterParameter.PrinterLanguage;
        else
            throw new InvalidParameterException("Invalid printer parameter " + code);
    }

    @Override
    public String toString() {
        return this.code;
    }
}
