# Sourced by the start scripts: the homes the build lays out under target/, and the JVM options
# that every java child (master, worker, executors, coordinators) picks up on JDK 17 (the launch
# passes JDK 8 options such as -XX:+CMSClassUnloadingEnabled and the experimental -XX:hashCode=0), and one log4j
# context per JVM, so that classes of the application jar log through the configuration DFSLogger loads.
DFS_ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
export SPARK_HOME="${SPARK_HOME:-$DFS_ROOT/target/spark-home}"
export SPLUNK_HOME="${SPLUNK_HOME:-$DFS_ROOT/target/splunk-home}"
export JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
opens=""
for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.util java.util.concurrent \
         java.util.concurrent.atomic sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
  opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
done
export JDK_JAVA_OPTIONS="$opens -XX:+IgnoreUnrecognizedVMOptions -XX:+UnlockExperimentalVMOptions -Dlog4j2.contextSelector=org.apache.logging.log4j.core.selector.BasicContextSelector"
export SPARK_MASTER_HOST=127.0.0.1 SPARK_LOCAL_IP=127.0.0.1 SPARK_SCALA_VERSION=2.12
SPARK_MASTER_PORT="${SPARK_MASTER_PORT:-7077}"
SPARK_MASTER_WEBUI_PORT="${SPARK_MASTER_WEBUI_PORT:-8080}"
