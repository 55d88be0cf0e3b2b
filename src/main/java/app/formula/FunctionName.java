/*
 * Enumerates the built-in functions a formula can name, pairing each constant with a display
 * label. Most labels repeat the constant's name, but undefined, data and DayOfWeek are given
 * labels that differ from their names. Unlike the other formula enums, it has no lookup from a
 * label back to a constant.
 */
package app.formula;

/**
 * <p>A FunctionName identifies a built-in function in a formula.</p>
 * 
 */
public enum FunctionName {
    undefined(""),
    data(""),
    Calc("Calc"),
    Char("Char"),
    DateDiff("DateDiff"),
    DayOfWeek(""),
    FmtTable("FmtTable"),
    Format("Format"),
    GetKeyedValue("GetKeyedValue"),
    GetConfigValue("GetConfigValue"),
    IsAlpha("IsAlpha"),
    IsDate("IsDate"),
    IsDigit("IsDigit"),
    IfElse("IfElse"),
    IsNumber("IsNumber"),
    IsUserInRole("IsUserInRole"),
    LastPositionOf("LastPositionOf"),
    Length("Length"),
    PositionOf("PositionOf"),
    RepositoryFile("RepositoryFile"),
    Replace("Replace"),
    StrToDate("StrToDate"),
    SubStr("SubStr"),
    Text("Text"),
    ToLower("ToLower"),
    ToUpper("ToUpper"),
    Trim("Trim"),
    TrimLeft("TrimLeft"),
    TrimRight("TrimRight"),
    Val("Val"),
    FileExists("FileExists"),
    IsUserInOrgUnit("IsUserInOrgUnit"),
    FormatDateStr("FormatDateStr"),
    GenerateGUID("GenerateGUID"),
    EncodeXML("EncodeXML"),
    DecodeBase64("DecodeBase64"),
    EncodeBase64("EncodeBase64");
	
    
    private String label;
    
    FunctionName(String label) {
        this.label = label;
    }
    
    /**
     * Returns the label fixed at construction; nothing reassigns it afterwards.
     */
    public String getLabel() {
        return this.label;
    }
}
