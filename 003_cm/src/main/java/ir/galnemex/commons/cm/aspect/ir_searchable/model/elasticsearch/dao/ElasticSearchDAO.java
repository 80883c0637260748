/*
 * Wraps one Elasticsearch transport client behind operations on indices, mappings, documents,
 * counts, cluster health and search. Public methods reach the cluster through getClient, which
 * builds the client from the elasticSearch.host, port and clusterName properties on first use and
 * keeps it in a field for later calls. Requests block on actionGet or get until the response
 * arrives. Search takes two steps: createSearchRequestBuilder returns a builder with the shared
 * timeout and search type, callers add their query, and executeSearchRequest runs it. The status
 * methods turn cluster health into ElasticSearchIndexStatus, ElasticSearchClusterStatus or a JSON
 * tree, and some return fallback values instead of throwing.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util.ElasticConstants;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util.ElasticSearchClusterStatus;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util.ElasticSearchIndexStatus;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterIndexHealth;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.indices.IndexMissingException;

public class ElasticSearchDAO {

    private final static Logger logger = Logger.getLogger(ElasticSearchDAO.class);

    /**
     * Left null until the first getClient call, then reused by every later request on this
     * instance.
     */
    private Client client;

    /**
     * Connects to one host and port only. The port text goes through new Integer, so a non-numeric
     * value throws NumberFormatException. The two 2s timeouts bound pinging and TCP connecting to
     * that node.
     */
    private static Client createClient() throws ElasticsearchException {
        String host, clusterName;

        host = ApplicationContextProvider.getProperty("elasticSearch.host");
        String port = ApplicationContextProvider.getProperty("elasticSearch.port");
        clusterName = ApplicationContextProvider.getProperty("elasticSearch.clusterName");

        logger.debug("Creating client to connect to elasticsearch node at " + host + ":" + port+" with clusterName='" + clusterName + "'");
        Settings settings = ImmutableSettings
                .settingsBuilder()
                .put("cluster.name", clusterName)
                .put("client.transport.ping_timeout", "2s")
                .put("transport.tcp.connect_timeout", "2s")
                .build();
        TransportClient transportClient = new TransportClient(settings);
        transportClient.addTransportAddress(
                new InetSocketTransportAddress(host, new Integer(port))
        );
        logger.info("Client created for connecting to elastic search. details: host: " + host + ", port: " + port + ", cluster name: " + clusterName);
        return transportClient;
    }

    /**
     * A missing index is only logged, and the call returns normally. NoNodeAvailableException is
     * rethrown, and other exceptions propagate uncaught. An unacknowledged delete logs nothing.
     */
    public void deleteIndex(final String indexName) throws ElasticsearchException {
        logger.debug("Trying to delete index '"+indexName+"'");
        try{
            DeleteIndexResponse deleteIndexResponse = new DeleteIndexRequestBuilder(this.getClient().admin().indices(),
                    indexName)
                    .execute().actionGet();
            if (deleteIndexResponse.isAcknowledged()) {
                logger.debug("Succesfully deleted index: '" + indexName + "'");
            }
        }catch (IndexMissingException e){
            logger.error("Trying to delete index '" + indexName + "', which not exists");
        }catch (NoNodeAvailableException e){
            throw e;
        }
    }

    public void deleteType(String index, String type) throws ElasticsearchException {
        // Removes documents by a delete-by-query matching the type through a term query on _type.
        // The index and the mapping stay in place, and the response is not checked.
        getClient().prepareDeleteByQuery(index).setQuery(QueryBuilders.termQuery("_type", type)).execute().actionGet();
    }

    public void putMapping(String index, String type, Map<String, Object> mapping) {
        PutMappingResponse putDynamicMappingResponse = new PutMappingRequestBuilder(this.getClient().admin().indices())
                .setIndices(index)
                .setType(type)
                .setSource(mapping).execute().actionGet();
        // An unacknowledged mapping is only logged at debug level, so callers get no signal that
        // it failed.
        if (!putDynamicMappingResponse.isAcknowledged()) {
            logger.debug("Failed to defined mapping for: " + type + " mapping: " + mapping);
        }

    }

    /**
     * Creates the client on the first call and returns the stored one after that. If creation
     * throws, the field stays null and the next call tries again.
     */
    private Client getClient() throws ElasticsearchException {
        if(client == null) client = createClient();
        return client;
    }

    public boolean deleteDocumentWithId(String index, String type, String id) throws ElasticsearchException{
        DeleteResponse deleteIndexResponse = this.getClient().prepareDelete(index, type, id).execute().actionGet();
        // Returns true only for a non-null response that reports the document as found. A missing
        // document or a null response both give false.
        if (deleteIndexResponse == null) {
            logger.debug("Deleting document (id: " + id + ") returns null");
        } else if (deleteIndexResponse.isFound()) {
            return true;
        }
        return false;
    }

    public void createIndex(String index, XContentBuilder setting) throws IndexAlreadyExistsException {
         // If the index already exists, IndexAlreadyExistsException comes out of actionGet to the
         // caller.
         CreateIndexResponse createIndexResponse = new CreateIndexRequestBuilder(this.getClient().admin().indices(), index)
                .setSettings(setting)
                .execute().actionGet();
        if (createIndexResponse.isAcknowledged()) {
            logger.debug("index " + index + " created successfully");
        } else {
            try {
                // setting.string() can throw IOException, so the error log has its own fallback
                // message that omits the settings.
                logger.error("creating index: " + index + " is not aknowledge, Setting is: " + setting.string());
            } catch (IOException e) {
                logger.error("The setting variable of index mapping: " + index + " have problem !(Can not convert to string)");
            }
        }
    }

    public boolean isIndexExist(String indexName) {

        // Checks a single name. The answer comes from isExists on the cluster's response.
        IndicesExistsRequest request = new IndicesExistsRequest(new String[]{indexName});
        IndicesExistsResponse response = getClient().admin().indices().exists(request).actionGet();
        return response.isExists();
    }

    public GetResponse getDocumentById(String index, String type, String id) throws ElasticsearchException {
        return getClient().get(new GetRequest(index, type, id)).actionGet();

    }

    public IndexResponse addDocument(String index, String type, String id, Map<String, Object> document) throws ElasticsearchException {
        return getClient()
                .prepareIndex(index, type, id)
                .setSource(document)
                .execute()
                .actionGet();
    }

    public void refresh() throws ElasticsearchException, IOException {
        getClient()
                .admin()
                .indices()
                .refresh(Requests.refreshRequest())
                .actionGet();
    }

    /**
     * Any failure of the health request is swallowed. A failure or an index missing from the
     * health map both yield (false, "down"). Otherwise it returns true with the health enum name,
     * for example "GREEN".
     */
    public ElasticSearchIndexStatus getStatus(String indexName) {
            String status="down";
            ClusterIndexHealth indexHealthRes = null;
            try {
                // The request waits at most ElasticConstants.TIME_OUT for the health result.
                ClusterHealthRequest healthRequest = new ClusterHealthRequest(indexName).timeout(ElasticConstants.TIME_OUT);
                indexHealthRes = getClient().admin().cluster().health(healthRequest).actionGet().getIndices().get(indexName);
            } catch (Exception e) {
                // Do Nothing!
            }
            if (indexHealthRes == null) {
                return new ElasticSearchIndexStatus(false, status);
            }

            status = indexHealthRes.getStatus().name();
            boolean isExist = true;
        return new ElasticSearchIndexStatus(isExist, status);
    }



    /**
     * Any exception, such as no reachable node, yields (false, -1, -1), so -1 marks unknown node
     * counts.
     */
    public ElasticSearchClusterStatus getClusterStatus(){
        try {
            ClusterHealthResponse healths = getClient().admin()
                    .cluster()
                    .prepareHealth()
                    .get();
            int numberOfDataNodes = healths.getNumberOfDataNodes();
            int numberOfNodes = healths.getNumberOfNodes();
            return new ElasticSearchClusterStatus(true, numberOfDataNodes ,numberOfNodes);
        }catch (Exception e){
            return new ElasticSearchClusterStatus(false, -1 ,-1);
        }
    }

    public long getTotalIndexedDocuments(String indexName, String type) {
        // Counts documents of one type in the index with a term query on _type.
        CountResponse response = getClient().prepareCount(indexName)
                .setQuery(QueryBuilders.termQuery("_type", type))
                .execute()
                .actionGet();
                return response.getCount();
    }

    /**
     * Builds a JSON summary of the whole cluster, unlike the overload that takes one index name.
     * It returns null if the cluster state lists no index array.
     */
    public ObjectNode getStatus() throws ElasticsearchException, IOException {
        ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        ObjectNode indicesStatus = new ObjectNode(JsonNodeFactory.instance);
        JsonNode nodes = new ObjectNode(JsonNodeFactory.instance);
        // concreteAllIndices gives every index name in the cluster metadata, and the same names
        // drive the health request and the per-index loop.
        String[] indices = this.getClient().admin().cluster().prepareState().execute()
                .actionGet().getState().getMetaData().concreteAllIndices();

        if (indices == null) {
            return null;
        }
        NodesStatsRequest statsRequest = new NodesStatsRequest();
        ClusterHealthRequest healthRequest = new ClusterHealthRequest(indices);
        NodesStatsResponse statsRes = getClient().admin().cluster().nodesStats(statsRequest).actionGet();
        ClusterHealthResponse healthRes = getClient().admin().cluster().health(healthRequest).actionGet();
        result.put("health", healthRes.getStatus().toString());
        result.put("clustername", healthRes.getClusterName());
        result.put("numberOfNodes", healthRes.getNumberOfNodes());
        result.put("numberOfDataNodes", healthRes.getNumberOfDataNodes());
        result.put("activeShards", healthRes.getActiveShards());
        result.put("relocatingShards", healthRes.getRelocatingShards());
        result.put("activePrimaryShards", healthRes.getActivePrimaryShards());
        result.put("initializingShards", healthRes.getInitializingShards());
        for (String index : indices
                ) {
            // Writes each index's health enum name under that index's name in "indices_status",
            // for example "logs": "YELLOW".
            indicesStatus.put(index, healthRes.getIndices().get(index).getStatus().name());
        }
        result.set("indices_status", indicesStatus);
        try {
            // Parses the text form of the node stats response as JSON and copies its "nodes"
            // subtree into the result. If parsing fails, the error is logged and the result has no
            // "nodes" key.
            nodes = ObjectMapperProvider.getObjectMapper().readTree(statsRes.toString());
            result.set("nodes", nodes.get("nodes"));

        } catch (Exception e) {
            logger.error("cannot serialaize node stats.",e);
        }

        return result;
    }

    /**
     * indexName is used only in the log message, because the builder already names its index.
     * Timing runs only when debug logging is on. Otherwise startTime stays 0 and is never read.
     */
    public SearchResponse executeSearchRequest(String indexName, SearchRequestBuilder searchRequest) {
        long startTime = 0;
        if (logger.isDebugEnabled()) {
                startTime = new Date().getTime();
                logger.debug("Executing search request on index: '" + indexName + "':\n " + searchRequest + "\n ");
        }
        SearchResponse result = searchRequest.execute().actionGet();
        if (logger.isDebugEnabled()) {
            // Elapsed time is in milliseconds, the difference of two Date.getTime readings.
            logger.debug("Total time to execute search request: " + (new Date().getTime() - startTime));
        }

        return result;
    }

    public SearchRequestBuilder createSearchRequestBuilder(String indexName) {
        // The builder is tied to this DAO's client, so it should be run through
        // executeSearchRequest or execute on the same instance.
        SearchRequestBuilder searchRequest =
                getClient()
                        .prepareSearch(indexName)
                        .setTimeout(ElasticConstants.TIME_OUT)
                        .setSearchType(ElasticConstants.SEARCH_TYPE);
        return searchRequest;
    }
}
