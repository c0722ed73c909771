#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it in process-resources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test} onto the class path (main ones into
# target/classes, test ones into target/test-classes), builds the resource apk and the libraries'
# R classes with aapt, and writes Robolectric's test_config.properties and target/test-classpath.txt.
set -euo pipefail
T=$PWD/target
W=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
    echo "build-android.sh needs: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi
rm -rf "$W"
mkdir -p "$W/aar" "$W/gen" "$T/classes" "$T/test-classes/com/android/tools"

# Classes (keeping META-INF/*.kotlin_module) and, for main AARs, resources with aapt's filters:
# API-29 aapt can't read <id> tags, android:lStar or folders for API 30 and later.
RES=() PKGS=() MANIFESTS=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        d=$W/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ $scope = main ] || continue
        MANIFESTS+=("$d/AndroidManifest.xml")
        if [ -s "$d/R.txt" ]; then
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
        if [ -d "$d/res" ]; then
            find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
            RES+=(-S "$d/res")
        fi
    done
    rm -rf "$out/META-INF/MANIFEST.MF" "$out/META-INF/versions" "$out/module-info.class"
done

# Merged manifest: the app's, less attributes API-29 aapt can't read, plus androidx.startup's
# InitializationProvider with the libraries' initializer entries.
python3 - "$W/AndroidManifest.xml" src/main/AndroidManifest.xml "${MANIFESTS[@]}" <<'EOF'
import re, sys
out, app, libs = sys.argv[1], open(sys.argv[2]).read(), sys.argv[3:]
app = re.sub(r'\s+android:(dataExtractionRules|enableOnBackInvokedCallback|foregroundServiceType)="[^"]*"', '', app)
metas = []
for lib in libs:
    for p in re.findall(r'<provider[^>]*androidx\.startup\.InitializationProvider.*?</provider>', open(lib).read(), re.S):
        metas += [m for m in re.findall(r'<meta-data[^>]*/>', p) if m not in metas]
provider = ('<provider android:name="androidx.startup.InitializationProvider"'
            ' android:authorities="com.openai.codexremote.androidx-startup" android:exported="false">\n'
            + ''.join('            %s\n' % m for m in metas) + '        </provider>\n    </application>')
open(out, 'w').write(app.replace('</application>', provider, 1))
EOF

IFS=: ; extra="${PKGS[*]}" ; unset IFS
aapt package -f -m --auto-add-overlay -M "$W/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
    -I $FW --extra-packages "$extra" -F "$W/resources.ap_" -J "$W/gen"
# The committed R.java is the app's; only the libraries' R classes are compiled.
rm "$W/gen/com/openai/codexremote/R.java"
find "$W/gen" -name R.java > "$W/r-sources.txt"
javac -nowarn -d "$T/classes" @"$W/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=com.openai.codexremote
EOF
echo "$T/test-classes:$T/classes:$(cat "$T/jar-classpath.txt")" > "$T/test-classpath.txt"
