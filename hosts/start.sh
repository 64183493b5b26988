#!/usr/bin/env bash
# Installs (when missing) and starts the hosts the programs and their tests use, on loopback:
# MariaDB 127.0.0.1:3306 with the empty database test (user test, password test), Redis
# 127.0.0.1:6379, and the RocketMQ 4.9.7 name server 127.0.0.1:9876 with one broker
# 127.0.0.1:10911 (from Maven Central, logs and store in hosts/rocketmq/target), and the
# GreenMail mail server (SMTP 127.0.0.1:3025, IMAP 3143, POP3 3110; any user, for the UI's mail).
# Debian, as root; running it again only checks that all answer.
set -euo pipefail
cd "$(dirname "$0")"

# runs a command without its output, showing the output only when it fails
quiet() {
	local out
	out=$("$@" 2>&1) || { echo "$out" >&2; echo "failed: $*" >&2; return 1; }
}

# waits up to 60 s for a command to succeed
wait_for() {
	for _ in $(seq 120); do "$@" >/dev/null 2>&1 && return; sleep 0.5; done
	echo "timed out: $*" >&2; return 1
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1"); }

pkgs=()
for p in mariadb-server redis-server; do
	dpkg -s "$p" 2>/dev/null | grep -q '^Status: install ok installed' || pkgs+=("$p")
done
command -v mvn >/dev/null || pkgs+=(maven)
if [ ${#pkgs[@]} -gt 0 ]; then
	quiet apt-get update -q
	DEBIAN_FRONTEND=noninteractive quiet apt-get install -y -q "${pkgs[@]}"
fi

mariadb-admin ping >/dev/null 2>&1 || quiet service mariadb start
quiet mariadb -e "CREATE DATABASE IF NOT EXISTS test;
	CREATE USER IF NOT EXISTS 'test'@'localhost' IDENTIFIED BY 'test';
	CREATE USER IF NOT EXISTS 'test'@'127.0.0.1' IDENTIFIED BY 'test';
	CREATE USER IF NOT EXISTS 'test'@'%' IDENTIFIED BY 'test';
	GRANT ALL PRIVILEGES ON test.* TO 'test'@'localhost', 'test'@'127.0.0.1', 'test'@'%';"
quiet mariadb -utest -ptest -h127.0.0.1 -P3306 test -e 'SELECT 1'

[ "$(redis-cli ping 2>/dev/null)" = PONG ] || quiet service redis-server start
wait_for redis-cli -h 127.0.0.1 -p 6379 ping

# RocketMQ runs from hosts/rocketmq: its startup classes read conf/logback_*.xml under
# ROCKETMQ_HOME, and broker.conf names the store relative to it.
cd rocketmq
export ROCKETMQ_HOME=$PWD
[ target/classpath.txt -nt pom.xml ] || quiet mvn -q -B dependency:build-classpath
mkdir -p target/logs
# the store unmaps its files through JDK internals
java=(java -Xms128m -Xmx256m --add-opens java.base/java.nio=ALL-UNNAMED
	--add-opens java.base/jdk.internal.ref=ALL-UNNAMED -cp "$(cat target/classpath.txt)")
start() { # log name, port, main class and arguments
	local log=target/logs/$1.out port=$2
	port_open "$port" 2>/dev/null && return
	shift 2
	setsid nohup "${java[@]}" "$@" >"$log" 2>&1 </dev/null &
	wait_for grep -q 'boot success' "$log" || { cat "$log" >&2; return 1; }
}
start namesrv 9876 org.apache.rocketmq.namesrv.NamesrvStartup -c conf/namesrv.conf
start broker 10911 org.apache.rocketmq.broker.BrokerStartup -c conf/broker.conf

# GreenMail, from Maven Central: takes the UI's mail and keeps it for reading over IMAP or POP3
cd ..
if ! port_open 3025 2>/dev/null; then
	[ -f target/greenmail-standalone.jar ] || quiet mvn -q -B dependency:copy -Dmdep.stripVersion=true \
		-Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory=target
	setsid nohup java -Xmx128m -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.setup.test.pop3 \
		-Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -jar target/greenmail-standalone.jar \
		>target/greenmail.out 2>&1 </dev/null &
	wait_for port_open 3025
fi
