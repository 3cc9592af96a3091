/**
 * Pairs an attribute name with its string value; getIntValue parses the value and throws an Error
 * naming both when parsing fails.
 */
public final class AttributeValue {
	private String name = "";
	public String value = "";

	public final int getIntValue() {
		int intVal = 0;
		try {
			intVal = Integer.parseInt(value);
		} catch (Exception e) {
			throw new Error("Attribute '" + name + "' has value '" + value + "' which is not an integer");
		}
		return intVal;
	}

	AttributeValue(String l, String v) {
		name = l;
		value = v;
	}
}
