#!/bin/sh
# Starts the container of this working directory: the launcher writes container.ini.sh from the
# boot file, then that script starts the container. LAUNCHER_JVM_ARGS adds launcher (and container)
# system properties, e.g. -Dbradetec.mf.skipEC2Checks=true.
# Tailored variables
SONIC_HOME="$SONIC_HOME$"
LAUNCHER_HOME="$LAUNCHER_HOME$"
cd "$WORKING_DIRECTORY$" || exit 1
"$JRE$" $LAUNCHER_JVM_ARGS -Dbradetec.home="$SONIC_HOME" -Dbradetec.launcher_version=$LAUNCHER_VERSION$ -Dbradetec.mf.containers_directory="$CONTAINERS_DIRECTORY$" -Dbradetec.mf.container_archive_root="$LAUNCHER_HOME" -cp "$LAUNCHER_HOME/classes:$LAUNCHER_HOME/lib/*" com.bradetec.mf.framework.agent.ci.LaunchContainer container.ini || exit $?
exec sh ./container.ini.sh
