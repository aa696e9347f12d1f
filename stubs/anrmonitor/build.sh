#!/usr/bin/env bash
# Builds the anrmonitor stand-in (anrmonitor.c) for this machine into target/native, where the
# tests and scripts/start.sh find it (-Djava.library.path). Usage: build.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")/../.."
jdk=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
out=target/native/libanrmonitor.so
[ -f "$out" ] && [ "$out" -nt stubs/anrmonitor/anrmonitor.c ] && exit 0
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out" stubs/anrmonitor/anrmonitor.c -lpthread
