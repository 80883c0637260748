package ir.galnemex.commons.cm.aspect.taggable.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A tag: its uid and its text. In JSON, as in the stored documents and the search index, the uid
 * is named "_uid".
 */
public class TagData {

	private String uid;

	private String text;

	public TagData() {
	}

	public TagData(String uid) {
		this.uid = uid;
	}

	@JsonProperty("_uid")
	public String getUid() {
		return uid;
	}

	@JsonProperty("_uid")
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "TagData [uid=" + uid + ", text=" + text + "]";
	}

}
