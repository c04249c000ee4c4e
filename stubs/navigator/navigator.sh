#!/bin/sh
# Stand-in for the navigator executable: navigator.sh watchdir DIR load ZIP.
# It records the configuration it was asked to load in DIR/navigator.log.
[ "$1" = watchdir ] && [ "$3" = load ] && [ -f "$4" ] || { echo "usage: $0 watchdir DIR load ZIP" >&2; exit 1; }
echo "load $4" >> "$2/navigator.log"
