#!/usr/bin/env bash
# Maven puts no AAR on a class path. For each AAR that maven-dependency-plugin copied under
# target/aar: unpack its classes.jar and compile an R class from its R.txt (distinct non-zero
# application ids, since View.setTag refuses the AARs' 0x0). Main-scope AARs go to
# target/classes, test-only ones to target/test-classes. Then aapt packs the app's resources
# for Robolectric and test_config.properties points Robolectric at them.
set -eu
exec </dev/null  # stdin belongs to the console that may run after the build
cd "$(dirname "$0")/.."
t=target
work=$t/aar/work
rm -rf "$work"; mkdir -p "$work/src" "$t/classes" "$t/test-classes/com/android/tools"
id=$((0x7f200000))
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar")
  dest=$t/test-classes
  [ -e "$t/aar/main/$name" ] && dest=$t/classes
  x=$work/${name%.aar}; mkdir -p "$x"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
  [ -s "$x/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  f=$work/src/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  id=$(awk -v pkg="$pkg" -v id="$id" -v out="$f" '
    { types[$2] = 1; line[NR] = $0 }
    END {
      print "package " pkg ";\npublic final class R {" > out
      for (ty in types) {
        print "  public static final class " ty " {" > out
        for (i = 1; i <= NR; i++) {
          split(line[i], p, " ")
          if (p[2] != ty) continue
          if (p[1] == "int[]") { v = line[i]; sub(/^[^{]*/, "", v); print "    public static final int[] " p[3] " = " v ";" > out }
          else if (ty == "styleable") print "    public static final int " p[3] " = " p[4] ";" > out
          else print "    public static final int " p[3] " = " id++ ";" > out
        }
        print "  }" > out
      }
      print "}" > out
      print id
    }' "$x/R.txt")
  echo "$dest" > "$f.dest"
done
for f in $(find "$work/src" -name R.java); do javac -nowarn -d "$(cat "$f.dest")" "$f"; done

if [ -f src/main/AndroidManifest.xml ]; then
  # Debian's aapt links against an older framework that lacks the "microphone" service type;
  # Robolectric reads the manifest itself, so the packed copy goes without that attribute.
  sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
  aapt package -f -M "$work/AndroidManifest.xml" -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.garmevex.tpv
PROPS
fi
