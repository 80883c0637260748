/*
 * Declares the searchable fields of Item under their keys for the search tests. The 'owner' entry
 * carries a nested OwnerFields context, which is how paths such as 'owner.name' resolve. The
 * entries cover the cases the tests refuse or label: a field that is not sortable, one that is not
 * searchable, and a DTO field.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.api.search.field.AbstractFieldInfoContext;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Dto;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Integer;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;

/**
 * Search fields of {@link HibernateSearchTest.Item}: name, rank, the owner's fields through "owner.", a field that
 * is not sortable and one that is not searchable.
 */
public class SearchItemFields extends AbstractFieldInfoContext<Object> {

	public SearchItemFields() {
		putFieldInfo(new FieldInfo_String("name", "name", "name", null, "item.name", true, null));
		// The '$verbatim.' label key makes 'Rank' the label as written, with no translation.
		putFieldInfo(new FieldInfo_Integer("rank", "rank", "rank", null, "$verbatim.Rank", true, null));
		// The last argument false is what makes ordering on 'note' refused as not sortable; it
		// also has no label key.
		putFieldInfo(new FieldInfo_String("note", "note", "note", null, null, true, false));
		// The sixth argument false makes any restriction on 'secret' refused as not searchable.
		putFieldInfo(new FieldInfo_String("secret", "secret", "secret", null, null, false, null));
		// A DTO field: it cannot be ordered on, but restrictions and labels reach into OwnerFields
		// through it.
		putFieldInfo(new FieldInfo_Dto<Object, Object>("owner", "owner", "owner", null, true, new OwnerFields(), null));
	}

	@Override
	public Object createDto() {
		return null;
	}

	private static class OwnerFields extends AbstractFieldInfoContext<Object> {

		OwnerFields() {
			// The label key is 'name'; seen through the parent, it is looked up as
			// 'search.owner.name'.
			putFieldInfo(new FieldInfo_String("name", "name", "name", null, "name", true, null));
		}

		@Override
		public Object createDto() {
			return null;
		}
	}

}
