package ir.galnemex.commons.cm.model.enum_type;

/**
 * One member of an enum type: a key stored in entity instances and the label shown for it.
 */
public class EnumMember {

	private String key;
	private String label;

	public EnumMember() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "EnumMember [key=" + key + ", label=" + label + "]";
	}

}
