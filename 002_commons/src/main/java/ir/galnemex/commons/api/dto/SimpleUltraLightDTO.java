package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.api.search.field.AbstractFieldInfoContext;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The lightest view of an entity: its extuid as uid and its display string as title.
 */
public class SimpleUltraLightDTO<T extends UIDAndDisplayStringProvider> implements EntityLoaderDTO<T> {

	private String uid;
	private String title;

	/**
	 * Lists uid and title; uid is searched and sorted on the entity's extuid.
	 */
	public static class FieldInfoContext<T extends UIDAndDisplayStringProvider> extends
			AbstractFieldInfoContext<SimpleUltraLightDTO<T>> {

		public FieldInfoContext() {
			super();
			this.putFieldInfo(new FieldInfo_String("uid", "extuid", "extuid", null, "uid", true, true));
			this.putFieldInfo(new FieldInfo_String("title", "displayString", "displayString", null, "title", false,
					false));
		}

		@Override
		public SimpleUltraLightDTO<T> createDto() {
			return new SimpleUltraLightDTO<T>();
		}
	}

	public SimpleUltraLightDTO() {
		super();
	}

	@Override
	@JsonProperty
	public String getUid() {
		return uid;
	}

	@JsonProperty
	public void setUid(String uid) {
		this.uid = uid;
	}

	@JsonProperty
	public String getTitle() {
		return title;
	}

	@JsonProperty
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void loadFrom(T obj) {
		setUid(obj.getExtuid());
		setTitle(obj.getDisplayString());
	}

}
