#!/bin/sh
# Starts the program: GLWorld in MicroEmulator on a 240 x 320 display (src/emulator).
# CLIENT=2 ./start.sh (or 3, ...) starts another client beside the first, with its own record
# store and IMEI; only the first client (CLIENT unset or 1) starts the stand-ins.
# Without a display, run it under Xvfb: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
[ -f target/chess-client-1.0.0.jar ] || mvn -q -B package -DskipTests
CLIENT=${CLIENT:-1}
STORE=${STORE:-target/store/client$CLIENT}
mkdir -p "$STORE"
exec java -Dphone.imei=86000000000000$CLIENT -Duser.home="$STORE" \
  -cp "target/emulator/*:src/emulator:target/classes" org.microemu.app.Main \
  --device glworld/device.xml --rms file --appclassloader system \
  --propertiesjad target/GLWorld.jad room.GLWorld
