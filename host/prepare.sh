#!/bin/bash
# Lays out the host example's Eclipse bundles in DIR (default target/host): DIR/lib from Maven
# Central, DIR/bundles/org.apache.batik.css (one bundle made of the batik jars), and compiles the
# launcher into DIR/launcher. Done once; remove DIR to do it again.
set -e
cd "$(dirname "$0")/.."
H=$(mkdir -p "${1:-target/host}" && cd "${1:-target/host}" && pwd)
[ -d "$H/lib" ] || mvn -B -q -f host/pom.xml dependency:copy-dependencies -DoutputDirectory="$H/lib"
[ -d "$H/bundles" ] || bash host/make-batik-wrapper.sh "$H/lib" "$H/bundles"
[ -d "$H/launcher" ] || javac --release 17 -nowarn -cp "$(ls "$H"/lib/org.eclipse.osgi-*.jar)" -d "$H/launcher" stubs/src/main/java/host/Launcher.java
