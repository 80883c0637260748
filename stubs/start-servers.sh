#!/usr/bin/env bash
# Starts the stand-in servers that the program talks to, on 127.0.0.1, in the background:
#   MongoDB stand-in (stubs/mongo-server) on port ${MONGO_PORT:-27017}
# Their logs and process ids go to ${SERVERS_DIR:-target/servers}. Run after `mvn -B install -DskipTests`.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=${SERVERS_DIR:-$PWD/target/servers}
mkdir -p "$dir"

start() { # name, module, main class, args...
    local name=$1 module=$2 main=$3; shift 3
    mvn -B -q -o -f "$module/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/$name.classpath" >/dev/null
    nohup java -cp "$module/target/classes:$(cat "$dir/$name.classpath")" "$main" "$@" >"$dir/$name.log" 2>&1 &
    echo $! >"$dir/$name.pid"
    echo "started $name (pid $!, log $dir/$name.log)"
}

start mongo stubs/mongo-server stubs.mongo.MongoStandInServer "${MONGO_PORT:-27017}"
