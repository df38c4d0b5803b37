#!/usr/bin/env bash
# Builds the game, starts the stand-in game server (stubs/) on the port of the JAD's Relay, then
# opens the game in MicroEmulator's window. Options are passed on to the stand-in server.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" gameserver.GameServer --port 18080 "$@" &
server=$!
trap 'kill $server' EXIT
java -cp "$cp" org.microemu.app.Main --appclassloader system --rms file \
	--device org/microemu/device/default/eoetown.xml \
	com.ralneLia.eoe_town.EoETown --propertiesjad eoetown.jad
