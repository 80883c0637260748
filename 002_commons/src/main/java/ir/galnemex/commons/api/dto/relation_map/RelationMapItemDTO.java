/*
 * Item DTO for one relation-map entry. It adds a boolean active flag to the uid and title held by
 * its superclass and exposes the flag to Jackson. It also registers the flag with the field-info
 * context, so that search field handling knows the flag's type.
 */
package ir.galnemex.commons.api.dto.relation_map;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.SimpleUltraLightDTO;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Boolean;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

public class RelationMapItemDTO<T extends UIDAndDisplayStringProvider> extends
		SimpleUltraLightDTO<T> {

	private boolean active;

	public static class FieldInfoContext<T extends UIDAndDisplayStringProvider>
			extends SimpleUltraLightDTO.FieldInfoContext<T> {

		protected PrimitiveFieldInfo<?> createFieldInfo_Active(
				String externalName, String internalName,
				String internalSearchExpression, String typeKey,
				String bundleKey, boolean searchable, Boolean sortable) {
			return new FieldInfo_Boolean(externalName, internalName,
					internalSearchExpression, typeKey, bundleKey, searchable,
					sortable);
		}

		public FieldInfoContext() {
			super();
			// Registers the flag under one name for the external name, internal name and search
			// expression, with no type key, and marks it neither searchable nor sortable.
			this.putFieldInfo(createFieldInfo_Active("active", "active",
					"active", null, "active", false, false));
		}

		@Override
		public RelationMapItemDTO<T> createDto() {
			return new RelationMapItemDTO<T>();
		}
	}

	public RelationMapItemDTO() {
		super();
	}

	public RelationMapItemDTO(String uid, String title, boolean active) {
		super();
		this.setUid(uid);
		this.setTitle(title);
		this.setActive(active);
	}

	@JsonProperty
	public boolean isActive() {
		return active;
	}

	@JsonProperty
	public void setActive(boolean active) {
		this.active = active;
	}

}
