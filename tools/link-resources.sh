#!/usr/bin/env bash
# Run by Maven (generate-sources), after copy-dependencies has put the AARs in target/aar/<scope>/.
# Unpacks each AAR: its classes go on the class path (test-scoped ones on the test class path).
# Links the app's resources with the AARs' by Debian's aapt into target/resources.apk, which
# Robolectric loads, and compiles the R classes of the libraries. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes"
res=() pkgs=()
for a in "$t"/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  out=$t/classes
  [[ $a == */test/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && (cd "$out" && jar xf "$j")
  done
  [[ -d $d/res ]] || continue
  # framework-res is API 29: folders for API 30 and up use attributes it lacks.
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/' -e 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  [[ -s $d/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
pkgs_joined=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.apk" -J "$t/gen" \
  --extra-packages "$pkgs_joined"
rm "$t/gen/ru/b5/chronos/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
