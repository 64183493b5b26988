#!/usr/bin/env bash
# Creates RocketMQ topics on the broker of hosts/start.sh with the real rocketmq-tools, deleting
# each first, so that it starts without the messages of earlier runs.
# Reads the updateTopic commands that CryptoApiMessagingBuilder prints on stdin (their flags are
# passed on as they are).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/rocketmq"
export ROCKETMQ_HOME=$PWD
cp=$(cat target/classpath.txt)
mq() { java -Xmx128m -Drocketmq.client.logRoot=target/logs -cp "$cp" org.apache.rocketmq.tools.command.MQAdminStartup "$@"; }
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
n=0
while read -r line; do
	[[ $line == *updateTopic* ]] || continue
	args=${line#*updateTopic}
	# each run is a JVM that takes seconds, so they run side by side
	n=$((n + 1))
	topic=$(sed 's/.* -t \([^ ]*\).*/\1/' <<<"$args")
	{ mq deleteTopic -n 127.0.0.1:9876 -c DefaultCluster -t "$topic" >/dev/null 2>&1; mq updateTopic $args >"$out/$n" 2>&1; } &
done
wait
for f in "$out"/*; do
	# the tool exits with 0 also when it fails
	grep -q 'success' "$f" || { cat "$f" >&2; exit 1; }
done
