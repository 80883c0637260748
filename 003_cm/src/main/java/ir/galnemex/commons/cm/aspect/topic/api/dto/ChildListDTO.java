/*
 * Wraps a list of topic tree nodes that Jackson serializes as children.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;

public class ChildListDTO {
    @JsonSerialize
    public ArrayList<TopicTreeDTO> children = new ArrayList<TopicTreeDTO>();
}
