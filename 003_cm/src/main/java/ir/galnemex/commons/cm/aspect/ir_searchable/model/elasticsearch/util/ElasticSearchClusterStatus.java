/*
 * Snapshot of an Elasticsearch cluster check, a boolean status flag plus the count of data nodes
 * and of all nodes, set once in the constructor and only read afterwards through the getters.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util;

public class ElasticSearchClusterStatus {

    private boolean status;
    private int numberOfDataNodes;
    private int numberOfNodes;

    public boolean isStatus() {
        return status;
    }

    public int getNumberOfDataNodes() {
        return numberOfDataNodes;
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    public ElasticSearchClusterStatus(boolean status, int numberOfDataNodes, int numberOfNodes) {
        this.status = status;
        this.numberOfDataNodes = numberOfDataNodes;
        this.numberOfNodes = numberOfNodes;
    }

}
