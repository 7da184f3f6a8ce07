#!/usr/bin/env bash
# The native stand-in library libSelrofenCrypto.so: SelrofenSDK.initialize loads "SelrofenCrypto",
# and the app's own classes declare native methods of that library. Each native method of the
# classes under com/lanbetro gets a C function that hands the call on to the Java stand-in in
# stubs/com/selrofen/crypto/Jni<Class>.java (build/natives/GenNatives.java writes them).
# Args: <basedir> <target dir> <java.home>
set -euo pipefail
base=$1; target=$2; jhome=$3
out=$target/native
mkdir -p "$out"
"$jhome/bin/java" "$base/build/natives/GenNatives.java" "$target/classes" "$out/selrofen_natives.c" com/lanbetro
os=linux; [ "$(uname -s)" = Darwin ] && os=darwin
lib=libSelrofenCrypto.so; [ $os = darwin ] && lib=libSelrofenCrypto.dylib
${CC:-gcc} -shared -fPIC -O1 -w -I"$jhome/include" -I"$jhome/include/$os" -o "$out/$lib" "$out/selrofen_natives.c"
