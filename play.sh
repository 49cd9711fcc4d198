#!/bin/sh
# Builds the game if needed and opens it in MicroEmulator's window, a 240x320 phone screen.
# The MIDlet starts at once, with the attributes of its jar's manifest (MicroEmulator's launcher
# would otherwise list it first).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath \
    -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=provided
(cd target && jar xf game.jar META-INF/MANIFEST.MF)
exec java -cp "$(cat target/emulator.classpath):target/game-stubs.jar" org.microemu.app.Main \
    --resizableDevice 240 320 --appclasspath target/game.jar GameMidlet --propertiesjad target/META-INF/MANIFEST.MF
