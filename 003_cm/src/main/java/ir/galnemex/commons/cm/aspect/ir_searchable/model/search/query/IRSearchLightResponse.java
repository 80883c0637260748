/*
 * Holds the minimal identity of one search hit: the instance uid and the entity type key, which
 * IRSearchQuery fills from the hit's id and document type.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

public class IRSearchLightResponse {
	private String entityInstanceUid;
	private String entityTypeKey;
	
	public String getEntityInstanceUid() {
		return entityInstanceUid;
	}
	public void setEntityInstanceUid(String entityInstanceUid) {
		this.entityInstanceUid = entityInstanceUid;
	}
	public String getEntityTypeKey() {
		return entityTypeKey;
	}
	public void setEntityTypeKey(String entityTypeKey) {
		this.entityTypeKey = entityTypeKey;
	}
	public IRSearchLightResponse(String entityInstanceUid, String entityTypeKey) {
		super();
		this.entityInstanceUid = entityInstanceUid;
		this.entityTypeKey = entityTypeKey;
	}
}
