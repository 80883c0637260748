package ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util;

/**
 * Immutable result of an index check: whether the index exists plus its health status text, both
 * fixed in the constructor.
 */
public class ElasticSearchIndexStatus {

    private boolean exists;
    private String status;

    public boolean isExists() {
        return exists;
    }

    public String getStatus() {
        return status;
    }

    public ElasticSearchIndexStatus(boolean exists, String status) {
        this.exists = exists;
        this.status = status;
    }

}
