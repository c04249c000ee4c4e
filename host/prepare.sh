#!/bin/bash
# Lays out the host example in DIR (default target/host): the Eclipse bundles in DIR/lib from Maven
# Central, DIR/bundles with org.apache.batik.css (one bundle made of the batik jars) and the host's
# workbench bundle (stubs/workbench), and compiles the launcher into DIR/launcher. Done once;
# remove DIR to do it again.
set -e
cd "$(dirname "$0")/.."
H=$(mkdir -p "${1:-target/host}" && cd "${1:-target/host}" && pwd)
[ -d "$H/lib" ] || mvn -B -q -f host/pom.xml dependency:copy-dependencies -DoutputDirectory="$H/lib"
[ -d "$H/bundles" ] || bash host/make-batik-wrapper.sh "$H/lib" "$H/bundles"
if [ ! -f "$H/bundles/host.workbench.jar" ]; then
  W=$(mktemp -d)
  javac --release 17 -nowarn -cp "$H/lib/*" -d "$W" $(find stubs/workbench/src -name '*.java')
  jar cfm "$H/bundles/host.workbench.jar" stubs/workbench/META-INF/MANIFEST.MF -C "$W" . -C stubs/workbench plugin.xml
  rm -rf "$W"
fi
[ -d "$H/launcher" ] || javac --release 17 -nowarn -cp "$(ls "$H"/lib/org.eclipse.osgi-*.jar)" -d "$H/launcher" stubs/src/main/java/host/Launcher.java
