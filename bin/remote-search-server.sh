#!/usr/bin/env bash
# Starts the stand-in for a remote search server's REST API (stubs/java/standin/RemoteSearchServer.java):
#   bin/remote-search-server.sh <port> <version> <user>:<password> <index>=<rows.csv>...
source "$(dirname "$0")/dfs-env.sh"
exec "$JAVA_HOME/bin/java" -cp "$SPLUNK_HOME/bin/jars/*:$SPARK_HOME/jars/*" standin.RemoteSearchServer "$@"
