/*
 * A named group of string members with a secret level, belonging to an EntitySchema. The copy
 * constructor gives the copy its own members list, so EntitySchema.mergeWith can merge into a copy
 * without touching either schema's group. mergeWith then unions the parent's members into this
 * group's list.
 */
package ir.galnemex.commons.cm.core.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ViewGroupInfo {

    private String key;
    private String name;
    private List<String> members;
    private int secretLevel;

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty
    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    @JsonProperty
    public int getSecretLevel() {
        return secretLevel;
    }

    public void setSecretLevel(int secretlevel) {
        this.secretLevel = secretlevel;
    }

    public ViewGroupInfo() {
        super();
    }

    public ViewGroupInfo(ViewGroupInfo vgi) {
        super();
        setKey(vgi.getKey());
        setName(vgi.getName());
        // A new list, so later clear and addAll calls leave the source group's members unchanged.
        setMembers(new ArrayList<>(vgi.getMembers()));
        setSecretLevel(vgi.getSecretLevel());
    }

    public void mergeWith(ViewGroupInfo parentViewGroupInfo) {
        // Keys must match, with two null keys counting as equal; otherwise IllegalStateException
        // is thrown.
        if (!Objects.equals(getKey(), parentViewGroupInfo.getKey())) {
            throw new IllegalStateException();
        }
        List<String> myMembers = getMembers();
        List<String> parentMembers = parentViewGroupInfo.getMembers();
        Set<String> set = new LinkedHashSet<>();
        // Parent members come first and duplicates drop: parent [x, y] and own [y, z] give [x, y,
        // z], written back into this group's list.
        set.addAll(parentMembers);
        set.addAll(myMembers);
        myMembers.clear();
        myMembers.addAll(set);
    }
}
