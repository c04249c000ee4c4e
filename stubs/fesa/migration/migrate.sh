#!/bin/sh
# Stand-in for the installation's document migration script: migrate.sh [--reverse] DOCUMENT.
# Migrating marks the document with a comment; --reverse removes the mark again.
if [ "$1" = "--reverse" ]; then
  sed -i 's/<!-- migrated -->//' "$2"
else
  [ -f "$1" ] && echo '<!-- migrated -->' >> "$1"
fi
