/*
 * Parses an image entry of the form "path|code^value|..." into a map keyed by PrinterParameter and
 * returns typed values on request. For example, "img/logo.png|dw^400|pl^zpl" yields the path
 * "img/logo.png" and the width 400. It also yields the language "zpl", which getSetting
 * upper-cases to "ZPL" for the lookup.
 */
package app.printing.zebra;

import app.util.StringUtils;

import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PrinterSettings {

    private Map<PrinterParameter, String> settings;

    public PrinterSettings(String settingData) {
        this.settings = new HashMap<>();
        parseSettings(settingData);
    }

    /**
     * T is inferred from the caller's target type and the cast is unchecked, so assigning to the
     * wrong type fails with ClassCastException at the call site. A missing key returns null, and a
     * non-numeric width throws NumberFormatException.
     */
    public <T> T getSetting(PrinterParameter key) throws ZebraPrinterLanguageUnknownException {
        if (!this.settings.containsKey(key))

            return null;

        switch (key) {
            case ImagePath:
                return (T) settings.get(PrinterParameter.ImagePath);
            case HorizontalDotWidth:
                return (T) java.lang.Integer.valueOf(settings.get(PrinterParameter.HorizontalDotWidth));
            case PrinterLanguage:
                return (T) com.zebra.sdk.printer.PrinterLanguage.getLanguage(settings.get(PrinterParameter.PrinterLanguage).toUpperCase());
            default:
                return null;
        }
    }

    private void parseSettings(String rawData) {

        if (StringUtils.isEmpty(rawData))
            return;

        // An empty or null string leaves the map empty, while any other text becomes the path even
        // without a "|". The "|" is escaped because split takes a regex.
        String[] parts = rawData.split("\\|");
        this.settings.put(PrinterParameter.ImagePath, parts[0]);

        if (parts.length < 2)
            return;

        String[] rawSettings = Arrays.copyOfRange(parts, 1, parts.length);
        for (String rawSetting : rawSettings) {
            // Each setting must contain "^" followed by its value, and a repeated code keeps the
            // last value.
            String[] settingPart = rawSetting.split("\\^");
            PrinterParameter key = PrinterParameter.fromCode(settingPart[0]);
            this.settings.put(key, settingPart[1]);
        }
    }
}
