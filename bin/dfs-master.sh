#!/usr/bin/env bash
# Starts the DFS master on 127.0.0.1:<port> (default 9300) with the home folder the build laid out.
source "$(dirname "$0")/dfs-env.sh"
exec "$JAVA_HOME/bin/java" -cp "$SPLUNK_HOME/bin/jars/*:$SPARK_HOME/jars/*" com.splunk.df.search.DFSMaster "${1:-9300}"
