package app.flow.step;

import app.marker.Messages;

/**
 * An Import from CSV action, which is not supported.
 */
public class ImportFromCsvActivity extends UnsupportedItem {
    /**
     * Initializes a new instance of the ImportFromCsvActivity class.
     * @param txt The item name.
     * @param kind The item type.
     */
    public ImportFromCsvActivity(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public String getUnsupportedMessage() {
        return Messages.getText(0, "Unsupported_ImportFromCSV");
    }

    @Override
    public String getTypeName() {
        // Spelled with uppercase "CSV", unlike the class name.
        return "ImportFromCSV";
    }
}
