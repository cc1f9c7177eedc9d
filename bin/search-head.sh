#!/usr/bin/env bash
# Runs the search head stand-in (standin.SearchHead): one search through the DFS master on 127.0.0.1:<masterPort>.
#   bin/search-head.sh [--sid S] [--peers-per-search N] <masterPort> <ast.json> <settings.json> <peer.csv>...
source "$(dirname "$0")/dfs-env.sh"
exec "$JAVA_HOME/bin/java" -cp "$SPLUNK_HOME/bin/jars/*:$SPARK_HOME/jars/*" standin.SearchHead "$@"
