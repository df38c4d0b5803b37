#!/usr/bin/env bash
# Builds the game, starts the stand-in game server (stubs/) on the port of the JAD's Relay unless
# one answers there already, then opens the game in MicroEmulator's window. The server keeps
# running after the game closes, so that the next start logs in with the stored key. Options are
# passed on to the stand-in server.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
	nohup java -cp "$cp" gameserver.GameServer --port 18080 "$@" > target/gameserver.log 2>&1 &
	echo "Stand-in game server started (pid $!, log target/gameserver.log); stop it with: kill $!"
	sleep 1
fi
java -cp "$cp" org.microemu.app.Main --appclassloader system --rms file \
	--device org/microemu/device/default/eoetown.xml \
	com.ralneLia.eoe_town.EoETown --propertiesjad eoetown.jad
