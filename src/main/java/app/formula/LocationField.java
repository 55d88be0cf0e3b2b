package app.formula;

/**
 * <p>A LocationField identifies a location attribute in the @_Location system
 * variable.</p>
 * 
 */
public enum LocationField {
    undefined("", 0),
    Accuracy("Accuracy", 1),
    Elevation("Elevation", 1),
    Latitude("Latitude", 2),
    Longitude("Longitude", 2),
    SystemTime("SystemTime", 1),
    TimeStamp("TimeStamp", 1);
    
    private String label;
	private int level;
    
    LocationField(String label, int level) {
        this.label = label;
        this.level = level;
    }
    
    public String getLabel() {
        return this.label;
    }
    public int getLevel() {
        return this.level;
    }

    /**
     * Return the LocationField associated with the specified label.  Labels
     * are case-insensitive.
     * @param label
     * @return a LocationField
     */
    public static LocationField fromLabel(String label) {
        LocationField locationField = LocationField.undefined;
        for (LocationField value : LocationField.values()) {
            if (value.getLabel().equalsIgnoreCase(label)) {
                locationField = value;
                break;
            }
        }
        return locationField;
    }

}
