#!/bin/sh
# Start a program of this project after `mvn package`: sh run.sh CLASS [ARGS...]
top=$(cd "$(dirname "$0")" && pwd)
cp=$top/stubs/target/classes:$top/target/lib/*
for m in db domprodtest common stf stfappatwd; do cp=$top/$m/target/classes:$cp; done
exec java --patch-module jdk.unsupported="$top/stubs/jdk/target/classes" -cp "$cp" "$@"
