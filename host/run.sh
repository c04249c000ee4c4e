#!/bin/bash
# Starts the host example, the Eclipse workbench in an embedded Equinox with the plug-in, and opens
# each document given in its editor; it runs until the window is closed:
#   host/run.sh [PREFERENCES [RUN_DIR]] [DOCUMENT...]
# PREFERENCES, a .prefs file, seeds the plug-in's preferences; RUN_DIR (default target/host/run)
# holds the workspace (instance area), where the plug-in's log (.metadata/.log) is written, and the
# plug-in's default log directory fesaLog. DOCUMENTs are the arguments ending in .design, .deploy
# or .xmldoc.
set -e
ARGS=()
DOCS=()
for a in "$@"; do
  case "$a" in
    *.design|*.deploy|*.xmldoc) DOCS+=("$(readlink -f "$a")") ;;
    *) ARGS+=("${a:+$(readlink -m "$a")}") ;;
  esac
done
set -- "${ARGS[@]}"
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
bash host/prepare.sh target/host
RUN=$(mkdir -p "${2:-target/host/run}" && cd "${2:-target/host/run}" && pwd)
if [ -n "$1" ]; then
  mkdir -p "$RUN/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings"
  cp "$1" "$RUN/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/cern.fesa.plugin.ui.prefs"
fi
PLUGIN=$PWD/target/cern.fesa.plugin.ui-1.0.0.jar
H=$PWD/target/host
cd "$RUN"
exec java -Dfesa.home="$OLDPWD/stubs/fesa" -cp "$(ls "$H"/lib/org.eclipse.osgi-*.jar):$H/launcher" host.Launcher "$RUN" "$PLUGIN" "$H/lib" "$H/bundles" -- "${DOCS[@]}"
