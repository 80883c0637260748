package ir.galnemex.commons.cm.model.enum_type;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of members that enum fields take their values from. It is stored as one document,
 * found by its key; the members keep their order.
 */
public class EnumType {

	private String key;
	private String label;
	private List<EnumMember> members = new ArrayList<EnumMember>();

	public EnumType() {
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

	public List<EnumMember> getMembers() {
		return members;
	}

	public void setMembers(List<EnumMember> members) {
		this.members = members;
	}

	public void addToMembers(EnumMember member) {
		members.add(member);
	}

	@Override
	public String toString() {
		return "EnumType [key=" + key + ", label=" + label + ", members=" + members + "]";
	}

}
