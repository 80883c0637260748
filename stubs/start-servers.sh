#!/usr/bin/env bash
# Starts the stand-in servers that the program talks to, on 127.0.0.1, in the background:
#   MongoDB stand-in (stubs/mongo-server) on port ${MONGO_PORT:-27017}
#   Elasticsearch 1.7.6 node (stubs/elasticsearch-server), transport port ${ES_PORT:-9300}, cluster ${ES_CLUSTER:-commons}
#   Neo4j 3.5 (stubs/neo4j-server), bolt port ${NEO4J_BOLT_PORT:-7687}, http port ${NEO4J_HTTP_PORT:-7474}, no auth
# Their logs and process ids go to ${SERVERS_DIR:-target/servers}. Run after `mvn -B install -DskipTests`.
# Returns once each server answers, or fails after ${SERVERS_WAIT:-120} seconds each.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=${SERVERS_DIR:-$PWD/target/servers}
mkdir -p "$dir"

start() { # name, module, JVM options (each starting with -)..., main class, args...
    local name=$1 module=$2 opts=(); shift 2
    while [[ $1 == -* ]]; do opts+=("$1"); shift; done
    local main=$1; shift
    mvn -B -q -f "$module/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/$name.classpath" >/dev/null
    nohup java "${opts[@]}" -cp "$module/target/classes:$(cat "$dir/$name.classpath")" "$main" "$@" >"$dir/$name.log" 2>&1 &
    echo $! >"$dir/$name.pid"
    echo "started $name (pid $!, log $dir/$name.log)"
}

await() { # name, port: waits until the launcher has logged that it listens and the port takes connections
    local name=$1 port=$2 end=$((SECONDS + ${SERVERS_WAIT:-120}))
    until grep -q "listening on" "$dir/$name.log" 2>/dev/null && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
        if ! kill -0 "$(cat "$dir/$name.pid")" 2>/dev/null; then echo "$name stopped, see $dir/$name.log" >&2; exit 1; fi
        if ((SECONDS >= end)); then echo "$name did not answer on port $port in time, see $dir/$name.log" >&2; exit 1; fi
        sleep 1
    done
    echo "$name answers on 127.0.0.1:$port"
}

start mongo stubs/mongo-server stubs.mongo.MongoStandInServer "${MONGO_PORT:-27017}"
start elasticsearch stubs/elasticsearch-server -Delasticsearch.dataDir="$dir/es-data" \
    stubs.elasticsearch.ElasticsearchServer "${ES_PORT:-9300}" "${ES_CLUSTER:-commons}"
start neo4j stubs/neo4j-server --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED \
    -Dneo4j.dir="$dir/neo4j" stubs.neo4j.Neo4jServer "${NEO4J_BOLT_PORT:-7687}" "${NEO4J_HTTP_PORT:-7474}"
await mongo "${MONGO_PORT:-27017}"
await elasticsearch "${ES_PORT:-9300}"
await neo4j "${NEO4J_BOLT_PORT:-7687}"
