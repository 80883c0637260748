/*
 * Holds one container's private tag list together with its container uid, the shape stored in the
 * tag collection and read back by the tag DAO.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.cm.aspect.taggable.model.TagData;

import java.util.ArrayList;
import java.util.List;

public class PrivateTagContainer {

    /**
     * Document field names the DAO uses when it builds stored documents and queries against the
     * tag collection.
     */
    public static final String PROPERTY_CONTAINER_UID = "container_uid";
    public static final String PROPERTY_PRIVATE_TAG_LIST = "privateTagList";

    /**
     * Starts empty, so a newly created container is stored with an empty array that later pushes
     * can append to.
     */
    private List<TagData> privateTagList = new ArrayList<TagData>();

    private String containerUid;

    @JsonProperty
    public List<TagData> getPrivateTagList() {
	return privateTagList;
    }

    public void setPrivateTagList(List<TagData> privateTagList) {
	this.privateTagList = privateTagList;
    }

    @JsonProperty
    public String getContainerUid() {
	return containerUid;
    }

    public void setContainerUid(String containerUid) {
	this.containerUid = containerUid;
    }

    protected String toStringData() {
	return "container_uid: " + getContainerUid();
    }

    @Override
    public String toString() {
	// For uid "abc" this yields "PrivateTagContainer{container_uid: abc}"; a subclass can override
	// toStringData to add more fields inside the braces.
	return getClass().getSimpleName() + '{' + toStringData() + '}';
    }

}
