#!/usr/bin/env bash
# Starts the stand-in server from stubs/ and the MIDlet in MicroEmulator (under xvfb-run when there is no display).
set -eu
cd "$(dirname "$0")/.."
[ -f target/shmessenger.jad ] || mvn -B -q -ntp -DskipTests package
mvn -B -q -ntp dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emulator.cp
java stubs/server/standin/StandInServer.java > target/standin.log 2>&1 &
server=$!
trap 'kill $server' EXIT
run=""
[ -n "${DISPLAY:-}" ] || run="xvfb-run -a -s '-screen 0 800x600x24'"
eval $run java -Djdk.net.hosts.file=stubs/server/hosts -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 \
  -cp "$(cat target/emulator.cp)" org.microemu.app.Main \
  --propertiesjad target/shmessenger.jad --appclasspath target/shmessenger.jar shm.mobile.shmessenger.Main
