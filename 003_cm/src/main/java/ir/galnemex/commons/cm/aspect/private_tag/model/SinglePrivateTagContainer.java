/*
 * Pairs one tag with the uid of the container that owns it; the DAO returns it from lookups and
 * writes, and two pairs count as equal when their container uid and tag uid match.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.cm.aspect.taggable.model.TagData;

import java.util.Objects;

public class SinglePrivateTagContainer  {

    private String containerUid;

    private TagData tagData;
    
    /**
     * The parameter is stored as the container uid exactly as given.
     */
    public SinglePrivateTagContainer(String container_uid, TagData tagData) {
	this.containerUid = container_uid;
	this.tagData = tagData;
    }
    
    public SinglePrivateTagContainer() {
    }
    
    @JsonProperty
    public String getContainerUid() {
        return containerUid;
    }

    public void setContainerUid(String containerUid) {
        this.containerUid = containerUid;
    }

    @JsonProperty
    public TagData getTagData() {
	return tagData;
    }

    public void setTagData(TagData tagData) {
	this.tagData = tagData;
    }

    /**
     * Tag text is not compared, so a renamed tag still equals an older copy that has the same uid
     * and container.
     */
    @Override
    public boolean equals(Object obj) {
	if(obj instanceof SinglePrivateTagContainer){
	    SinglePrivateTagContainer objj = (SinglePrivateTagContainer) obj;
	    if(Objects.equals(objj.getContainerUid(), this.getContainerUid()) && Objects.equals(objj.getTagData().getUid(), this.getTagData().getUid()))
		return true;
	    else return false;
	}
	else {
	    return false;
	}
    }

    /**
     * Hashes the same two values that equals compares, with a null tag hashed as a null uid, so
     * equal objects land in the same bucket.
     */
    @Override
    public int hashCode() {
	return Objects.hash(containerUid, tagData == null ? null : tagData.getUid());
    }
    
    
}
