package com.obsavio.android.core;

/**
 * Holds a line of text together with a few checks made on it up front.
 */
class StackTraceLine {

    public final String text;
    public final boolean hasBracket;
    public final boolean matchesEval;

    public StackTraceLine(String text) {
        // Null becomes an empty string, so the checks and toString never see null.
        this.text = ((text == null) ? "" : text);
        // True if '[' appears anywhere in the text.
        hasBracket = (this.text.indexOf('[') >= 0);
        matchesEval = this.text.matches("[.*eval.*:]");
        boolean matchesObject = this.text.matches("[.*object[^a-zA-Z]*:]");
        boolean matchesVar = this.text.matches("[.*var[^a-zA-Z]*:]");
    }

    @Override
    public String toString() {
        return text;
    }
}
