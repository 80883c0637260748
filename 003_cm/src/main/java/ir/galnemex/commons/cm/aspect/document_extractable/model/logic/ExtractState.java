package ir.galnemex.commons.cm.aspect.document_extractable.model.logic;

/**
 * States of text extraction, each stored in the aspect's property as its integer code.
 */
public enum ExtractState {
	DIRTY(0), READY(1), EXTRACTING(2), EXTRACTING_FAILED(3), EXTRACTED(4);
	private Integer value;
	private ExtractState(Integer value) {
		this.value = value;
	}
	public Integer getValue(){
		return this.value;
	}
}
