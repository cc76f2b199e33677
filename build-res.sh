#!/bin/bash
# Android resource/AAR step for a plain Maven build (Debian aapt v1).
#  1. unzip every AAR listed (Maven classpath order) in target/aar-classpath.txt into target/aars/NN-name/
#  2. extract each AAR's classes.jar (+ libs/*.jar) into target/classes (javac + surefire see them)
#     and each test-scope AAR's classes.jar into target/test-classes
#  3. aapt: R.java for the app package + every AAR package (--extra-packages) -> target/generated-sources/r,
#     and the resources apk (binary manifest + resources.arsc + res + assets) -> target/res/resources.ap_
# Usage: build-res.sh <basedir> <target-dir> [own-extra-packages, colon-separated]
set -euo pipefail
BASEDIR=$1 TARGET=$2 OWN_PACKAGES=${3:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
GEN_DIR=$TARGET/generated-sources/r
RES_APK=$TARGET/res/resources.ap_

unz() { # unz <zip> <dest> [patterns...]
  local z=$1 d=$2; shift 2; mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -q -o "$z" "$@" -d "$d" || [ $? -eq 11 ]  # 11 = pattern not matched
  else (cd "$d" && jar xf "$z" "$@"); fi
}
extract_classes() { # <aar-dir> <dest>
  local a=$1 d=$2
  [ -f "$a/classes.jar" ] && unz "$a/classes.jar" "$d"
  for j in "$a"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$d"; done
  return 0
}

rm -rf "$TARGET/aars" "$TARGET/test-aars" "$GEN_DIR"
mkdir -p "$GEN_DIR" "$(dirname "$RES_APK")" "$TARGET/classes" "$TARGET/test-classes"

args=(package -f -m --auto-add-overlay
      -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" -J "$GEN_DIR" -F "$RES_APK")
# Resource precedence in aapt v1: first -S wins -> app res first, then AARs in classpath order.
[ -d "$BASEDIR/src/main/res" ] && args+=(-S "$BASEDIR/src/main/res")
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
IFS=: read -r -a pkgs <<< "$OWN_PACKAGES"
n=0
IFS=: read -r -a aars < <(cat "$TARGET/aar-classpath.txt" 2>/dev/null; echo)
for f in "${aars[@]}"; do
  [ -n "$f" ] || continue
  n=$((n+1)); d=$(printf '%s/aars/%02d-%s' "$TARGET" $n "$(basename "$f" .aar)")
  unz "$f" "$d"
  extract_classes "$d" "$TARGET/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
IFS=: read -r -a taars < <(cat "$TARGET/test-aar-classpath.txt" 2>/dev/null; echo)
for f in "${taars[@]}"; do
  [ -n "$f" ] || continue
  d=$TARGET/test-aars/$(basename "$f" .aar)
  unz "$f" "$d"
  extract_classes "$d" "$TARGET/test-classes"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
[ -n "$extra" ] && args+=(--extra-packages "$extra")
echo "[build-res] ${#aars[@]} AARs (+${#taars[@]} test-scope), R.java for app + $(echo "$extra" | tr : "\n" | grep -c .) library packages"
[ -n "${VERBOSE:-}" ] && echo "$AAPT ${args[*]}"
"$AAPT" "${args[@]}"
