#!/usr/bin/env bash
# Seeds the hosts of hosts/start.sh for the programs: runs the schema tools from the built program
# jars (mvn -B install first), loads their SQL into MariaDB as root and creates the RocketMQ topics.
# Each run drops and re-creates the databases and empties Redis and the topics, so all their data is lost.
set -euo pipefail
cd "$(dirname "$0")/.."

# runs a plain main inside a program jar from the module folder (the tools write into its target/)
tool() { # module, main class
	(cd "$1" && java -cp "target/$1-1.0.0.jar" -Dloader.main="com.dallevex.crypto.$2" \
		org.springframework.boot.loader.PropertiesLauncher)
}
load() { # SQL files
	for f in "$@"; do mariadb -uroot <"$f"; done
}

tool api CryptoApiSchemaBuilder >/dev/null
load api/target/ex.sql api/target/init-ex.sql
tool ui CryptoUISchemaBuilder >/dev/null
load ui/target/ui.sql ui/target/init-ui.sql
tool hd-hot-wallet CryptoHDHotWalletSchemaBuilder >/dev/null
load hd-hot-wallet/target/hd.sql
load manage/src/main/resources/mg.sql
# Redis caches ids of the rows just dropped (map accounts), so it starts empty as well
redis-cli -h 127.0.0.1 -p 6379 flushall >/dev/null
# the match program's snapshots hold the order books of the dropped orders
rm -rf spot-match/target/snapshot

tool api CryptoApiMessagingBuilder | bash hosts/topics.sh
