#!/usr/bin/env bash
# Runs a class of the DFS build with the laid-out homes: bin/run-class.sh <class> [args...]
source "$(dirname "$0")/dfs-env.sh"
exec "$JAVA_HOME/bin/java" -cp "$SPLUNK_HOME/bin/jars/*:$SPARK_HOME/jars/*" "$@"
