#!/bin/sh
# Starts the container of this working directory in the background, its output to the file given
# as the first argument.
# Tailored variables
cd "$WORKING_DIRECTORY$" || exit 1
nohup sh ./launchcontainer.sh > "$1" 2>&1 < /dev/null &
