#!/usr/bin/env bash
# Builds the plugin and starts the stand-in proxy (stubs/) with it in ./plugins, which keeps
# Maintenance/config.yml between runs. Commands come from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package dependency:build-classpath -DskipITs -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p plugins
cp target/Maintenance.jar plugins/
exec java -cp "target/test-classes:$(cat target/classpath.txt)" standin.StandInProxy plugins
