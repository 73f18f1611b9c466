#!/usr/bin/env bash
# Starts / stops the local hosts on 127.0.0.1 for a run by hand and for the tests:
#   Kafka broker (one-node KRaft, PLAINTEXT 127.0.0.1:19092) and Kafka Connect standalone (REST 127.0.0.1:18083),
#   the real ones; the stand-in Schema Registry (127.0.0.1:18081), ksqlDB (127.0.0.1:18088) and vendor update/
#   feedback server (127.0.0.1:18090) from stubs/servers.
# usage: stubs/hosts.sh start|stop      (data, logs and pid files: stubs/hosts/target/run, wiped on start)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
export JAVA_HOME
JAVA="$JAVA_HOME/bin/java"
LIB="$HERE/hosts/target/lib"
RUN="$HERE/hosts/target/run"

# waits until $2 (a command) succeeds, at most $3 seconds; $1 names the host
wait_for() {
    for _ in $(seq 1 "$3"); do
        if eval "$2" >/dev/null 2>&1; then echo "$1 is up"; return 0; fi
        sleep 1
    done
    echo "$1 did not start, see $RUN/logs" >&2
    return 1
}

# GET $2 on 127.0.0.1:$1, prints the response (no curl needed)
http_get() {
    exec 3<>"/dev/tcp/127.0.0.1/$1"
    printf 'GET %s HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n' "$2" >&3
    cat <&3
    exec 3<&-
}

stop() {
    for name in vendor ksql registry connect kafka; do
        local pidfile="$RUN/$name.pid"
        [ -f "$pidfile" ] || continue
        local pid; pid=$(cat "$pidfile")
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
            kill -9 "$pid" 2>/dev/null || true
            echo "$name stopped"
        fi
        rm -f "$pidfile"
    done
}

start() {
    stop
    if [ ! -f "$LIB/kafka_2.13-4.1.1.jar" ]; then
        mvn -B -q -f "$HERE/hosts/pom.xml" dependency:copy-dependencies
    fi
    rm -rf "$RUN"
    mkdir -p "$RUN/logs" "$RUN/plugins" "$RUN/kraft" "$RUN/connect"
    # the FileStream connectors are a plug-in: on plugin.path, not on the classpath
    cp "$LIB"/connect-file-*.jar "$RUN/plugins/"
    local cp; cp=$(ls "$LIB"/*.jar | grep -v '/connect-file-' | tr '\n' ':')

    cat > "$RUN/log4j2.properties" <<'EOF'
rootLogger.level = INFO
rootLogger.appenderRef.file.ref = file
appender.file.type = File
appender.file.name = file
appender.file.fileName = ${sys:hosts.log}
appender.file.layout.type = PatternLayout
appender.file.layout.pattern = [%d] %p %m (%c)%n
EOF
    cat > "$RUN/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:19093
listeners=PLAINTEXT://127.0.0.1:19092,CONTROLLER://127.0.0.1:19093
advertised.listeners=PLAINTEXT://127.0.0.1:19092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$RUN/kraft
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
authorizer.class.name=org.apache.kafka.metadata.authorizer.StandardAuthorizer
allow.everyone.if.no.acl.found=true
# the broker and controller talk as ANONYMOUS over PLAINTEXT; ACLs made by tests must not lock them out
super.users=User:ANONYMOUS
EOF
    cat > "$RUN/worker.properties" <<EOF
bootstrap.servers=127.0.0.1:19092
key.converter=org.apache.kafka.connect.storage.StringConverter
value.converter=org.apache.kafka.connect.storage.StringConverter
offset.storage.file.filename=$RUN/connect/offsets
offset.flush.interval.ms=1000
listeners=http://127.0.0.1:18083
plugin.path=$RUN/plugins
EOF
    local log4j="-Dlog4j2.configurationFile=$RUN/log4j2.properties"
    "$JAVA" -cp "$cp" "$log4j" -Dhosts.log="$RUN/logs/format.log" kafka.tools.StorageTool format \
        -t "$("$JAVA" -cp "$cp" "$log4j" -Dhosts.log="$RUN/logs/format.log" kafka.tools.StorageTool random-uuid)" \
        -c "$RUN/server.properties" > "$RUN/logs/format.out"
    nohup "$JAVA" -Xmx768m -cp "$cp" "$log4j" -Dhosts.log="$RUN/logs/kafka.log" \
        kafka.Kafka "$RUN/server.properties" > "$RUN/logs/kafka.out" 2>&1 &
    echo $! > "$RUN/kafka.pid"
    wait_for "Kafka broker (127.0.0.1:19092)" "grep -q 'Kafka Server started' '$RUN/logs/kafka.log'" 90

    nohup "$JAVA" -Xmx512m -cp "$cp" "$log4j" -Dhosts.log="$RUN/logs/connect.log" \
        org.apache.kafka.connect.cli.ConnectStandalone "$RUN/worker.properties" > "$RUN/logs/connect.out" 2>&1 &
    echo $! > "$RUN/connect.pid"
    wait_for "Kafka Connect (127.0.0.1:18083)" "http_get 18083 /connector-plugins | grep -q FileStreamSource" 120

    nohup "$JAVA" "$HERE/servers/SchemaRegistryServer.java" 18081 > "$RUN/logs/registry.out" 2>&1 &
    echo $! > "$RUN/registry.pid"
    nohup "$JAVA" -cp "$cp" "$HERE/servers/KsqlServer.java" 18088 127.0.0.1:19092 http://127.0.0.1:18083 > "$RUN/logs/ksql.out" 2>&1 &
    echo $! > "$RUN/ksql.pid"
    nohup "$JAVA" "$HERE/servers/VendorServer.java" 18090 > "$RUN/logs/vendor.out" 2>&1 &
    echo $! > "$RUN/vendor.pid"
    wait_for "Schema Registry stand-in (127.0.0.1:18081)" "http_get 18081 /subjects | grep -q '200'" 60
    wait_for "ksqlDB stand-in (127.0.0.1:18088)" "http_get 18088 /info | grep -q KsqlServerInfo" 60
    wait_for "vendor server stand-in (127.0.0.1:18090)" "http_get 18090 /version | grep -q version" 60
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
