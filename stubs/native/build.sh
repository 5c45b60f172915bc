#!/usr/bin/env bash
# Builds the native stand-ins for the JVM at $2 into the folder $1 (the Maven build calls it).
set -e
out=$1
jdk=$2
here=$(dirname "$0")
mkdir -p "$out"
flags=(-shared -fPIC -I"$jdk/include" -I"$jdk/include/linux")
for lib in cocosdenshion chipmunk box2d cocos2d game_logic; do
	gcc "${flags[@]}" "$here/engine.c" -o "$out/lib$lib.so"
done
gcc "${flags[@]}" "$here/game.c" -o "$out/libsealthemonsters.so"
