package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

/**
 * One field to highlight in a search: the internal search field name, the fragment size in
 * characters and the number of fragments to return.
 */
public class HighlightInfo {

	private String fieldName;
	private int fragmentSize;
	private int fragmentNumber;

	public HighlightInfo(String fieldName, int fragmentSize, int fragmentNumber) {
		this.fieldName = fieldName;
		this.fragmentSize = fragmentSize;
		this.fragmentNumber = fragmentNumber;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getFragmentSize() {
		return fragmentSize;
	}

	public int getFragmentNumber() {
		return fragmentNumber;
	}

}
