#!/usr/bin/env bash
# Starts (or stops) a Spark standalone master and one worker on 127.0.0.1 from the jars in SPARK_HOME.
#   bin/spark-cluster.sh start [cores] [memory]   |   bin/spark-cluster.sh stop
# Ports: SPARK_MASTER_PORT (7077) and SPARK_MASTER_WEBUI_PORT (8080); logs and pids in target/spark-cluster/<port>/.
source "$(dirname "$0")/dfs-env.sh"
run="$DFS_ROOT/target/spark-cluster/$SPARK_MASTER_PORT"
mkdir -p "$run"
case "${1:-start}" in
start)
  "$JAVA_HOME/bin/java" -cp "$SPARK_HOME/jars/*" org.apache.spark.deploy.master.Master --host 127.0.0.1 \
    --port "$SPARK_MASTER_PORT" --webui-port "$SPARK_MASTER_WEBUI_PORT" > "$run/master.log" 2>&1 &
  echo $! > "$run/master.pid"
  "$JAVA_HOME/bin/java" -cp "$SPARK_HOME/jars/*" org.apache.spark.deploy.worker.Worker --host 127.0.0.1 \
    --cores "${2:-$(nproc)}" --memory "${3:-8g}" --work-dir "$run/work" "spark://127.0.0.1:$SPARK_MASTER_PORT" > "$run/worker.log" 2>&1 &
  echo $! > "$run/worker.pid"
  for i in $(seq 60); do
    curl -sf "http://127.0.0.1:$SPARK_MASTER_WEBUI_PORT/json/" | grep -q '"state" *: *"ALIVE"' && { echo "spark master up: spark://127.0.0.1:$SPARK_MASTER_PORT"; exit 0; }
    sleep 1
  done
  echo "spark cluster did not come up; see $run" >&2; exit 1 ;;
stop)
  for p in worker master; do [ -f "$run/$p.pid" ] && kill "$(cat "$run/$p.pid")" 2>/dev/null; rm -f "$run/$p.pid"; done; true ;;
esac
