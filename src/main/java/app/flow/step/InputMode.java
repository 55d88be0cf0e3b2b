/*
 * Maps an input-type name to a numeric code and merges that code into an existing flag word. The
 * three static tables are filled once when the class loads. An instance holds only the chosen
 * type, which setTypeByName sets and getCode, getName and applyMask read.
 */
package app.flow.step;

import java.util.HashMap;

public class InputMode {
  private static final HashMap<InputType, Integer> codes = new HashMap<InputType, Integer>();
  private static final HashMap<String, InputType> nameToType = new HashMap<String, InputType>();
  private static final HashMap<InputType, String> typeToName = new HashMap<InputType, String>();

  public enum InputType {
    Default, Email, Numeric, Phone,
  };

  static {
    codes.put(InputType.Default, 1);
    codes.put(InputType.Email, 33);
    codes.put(InputType.Numeric, 2);
    codes.put(InputType.Phone, 3 /* android.text.InputType.TYPE_CLASS_PHONE */);

    // Lookup keys are digit strings or lowercase words; the word for Phone is "telephone", not
    // "phone".
    nameToType.put("0", InputType.Default);
    nameToType.put("1", InputType.Email);
    nameToType.put("2", InputType.Numeric);
    nameToType.put("3", InputType.Phone);
    nameToType.put("default", InputType.Default);
    nameToType.put("email", InputType.Email);
    nameToType.put("numeric", InputType.Numeric);
    nameToType.put("telephone", InputType.Phone);

    typeToName.put(InputType.Default, "default");
    typeToName.put(InputType.Email, "email");
    typeToName.put(InputType.Numeric, "numeric");
    typeToName.put(InputType.Phone, "telephone");
  }

  private InputType type = InputType.Default;

  public InputMode() {
  }

  public int getCode() {
    Integer result = codes.get(type);
    return result == null ? 0 : result;
  }

  public String getName() {
    return typeToName.get(type);
  }

  public InputMode(String typeName) {
    setTypeByName(typeName);
  }

  /**
   * Clears every bit of getFlagMask from the original, then ORs in the code; for example 0x4001
   * with Numeric gives 0x4000 | 2 = 0x4002.
   */
  public int applyMask(int original) {
    int mask = 0xFFFFFFFF & ~getFlagMask();
    return (original & mask) | getCode();
  }

  public void setTypeByName(String name) {
    // A null name throws NullPointerException here; names not in the table fall back to Default.
    type = nameToType.get(name.toLowerCase());
    type = (type == null ? InputType.Default : type);
  }

  public static int getFlagMask() {
    return 0x2F7F;
  }
}
