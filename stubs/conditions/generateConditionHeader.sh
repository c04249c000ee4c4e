#!/bin/sh
# Stand-in for the lab's condition-header generator, installed at
# /opt/fesa/tools/conditions/generateConditionHeader.sh: generateConditionHeader.sh -o DIR CLASS
# writes DIR/CLASSmsg.h with one constant per condition of the class in the conditions-loader store.
[ "$1" = -o ] && [ -n "$3" ] || { echo "usage: $0 -o DIR CLASS" >&2; exit 2; }
conditions="${CONDITIONS_STORE:-$HOME/.fesa-conditions}/$3.xml"
[ -f "$conditions" ] || { echo "no conditions for $3" >&2; exit 1; }
mkdir -p "$2"
{
  echo "// Conditions of $3"
  grep -o 'condition name="[^"]*"' "$conditions" | sed 's/condition name="\(.*\)"/\1/' |
    awk -v class="$3" '{ printf "#define %s_%s %d\n", toupper(class), $0, NR - 1 }'
} > "$2/$3msg.h"
