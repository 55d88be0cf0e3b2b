// Stand-in for the Zebra Link-OS SDK PrinterLanguage (the SDK is not served by any registry).
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL, CPCL, LINE_PRINT;

    public static PrinterLanguage getLanguage(String name) throws ZebraPrinterLanguageUnknownException {
        for (PrinterLanguage language : values()) {
            if (language.name().equals(name))
                return language;
        }
        throw new ZebraPrinterLanguageUnknownException("Unknown printer language " + name);
    }
}
