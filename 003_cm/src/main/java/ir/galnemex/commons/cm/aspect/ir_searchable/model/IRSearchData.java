/*
 * Holds a search state as its integer value together with an optional start time, for JSON output
 * through Jackson under the keys "state" and "startTime".
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;

public class IRSearchData {
    public static final String PROPERTY_STATUS = "state";
    public static final String PROPERTY_START_TIME = "startTime";

    private Integer status;
    private Long startTime;

    @SuppressWarnings("unused")
    public IRSearchData() {
    }

    /**
     * The state is stored as searchStatus.getValue(), so a null SearchState throws
     * NullPointerException here and in setStatus.
     */
    public IRSearchData(SearchState searchStatus, Long startTime) {
        this.status = searchStatus.getValue();
        this.startTime = startTime;
    }

    public IRSearchData(SearchState searchStatus) {
        this(searchStatus, null);
    }

    @JsonProperty(PROPERTY_STATUS)
    public Integer getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    public void setStatus(SearchState status) {
        this.status = status.getValue();
    }

    /**
     * NON_EMPTY leaves "startTime" out of the JSON when it is null, as after the one-argument
     * constructor.
     */
    @JsonProperty(PROPERTY_START_TIME)
    @JsonInclude(value= JsonInclude.Include.NON_EMPTY)
    public Long getStartTime() {
        return startTime;

    }
}
