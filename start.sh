#!/bin/sh
# Starts the program: the stand-ins from stubs/ (the game's server and the 梦网 portal), then GLWorld in MicroEmulator
# on a 240 x 320 display (src/emulator).
# CLIENT=2 ./start.sh (or 3, ...) starts another client beside the first, with its own record
# store and IMEI; only the first client (CLIENT unset or 1) starts the stand-ins, which stop with it.
# LATEST_VERSION=1.1.0 ./start.sh makes the stand-in's login server name a newer version (the update prompt).
# Without a display, run it under Xvfb: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
[ -f target/chess-client-1.0.0.jar ] || mvn -q -B package -DskipTests
CLIENT=${CLIENT:-1}
STORE=${STORE:-target/store/client$CLIENT}
mkdir -p "$STORE"
if [ "$CLIENT" = 1 ]; then
  mkdir -p target/stubs
  javac -nowarn -encoding UTF-8 -cp target/classes -d target/stubs stubs/src/stubs/*.java
  java -Dstubs.latestVersion="${LATEST_VERSION:-1.0.0}" -cp "target/emulator/*:target/classes:target/stubs" stubs.GameServer &
  GAME=$!
  java -Djava.awt.headless=true -cp "target/classes:target/stubs" stubs.PortalServer &
  trap 'kill $GAME $! 2>/dev/null' EXIT INT TERM
  sleep 1
fi
java -Dphone.imei=86000000000000$CLIENT -Duser.home="$STORE" \
  -cp "target/emulator/*:src/emulator:target/classes" org.microemu.app.Main \
  --device glworld/device.xml --rms file --appclassloader system \
  --propertiesjad target/GLWorld.jad room.GLWorld
