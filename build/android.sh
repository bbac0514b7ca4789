#!/usr/bin/env bash
# Build step that Gradle's Android plugin would do: unpack the AARs' classes, make R with aapt,
# and tell Robolectric where the manifest and the linked resources are.
# Usage: build/android.sh resources|tls   (run by Maven from the project root)
set -euo pipefail
target=target
case "$1" in
resources)
  rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" \
    "$target/generated-test-resources/com/android/tools"
  res=() packages=()
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$target/aar/$name"
    [ -f "$target/aar/$name/classes.jar" ] && unzip -q -o "$target/aar/$name/classes.jar" -d "$target/classes"
    if [ -d "$target/aar/$name/res" ]; then
      res+=(-S "$target/aar/$name/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
  done
  # aapt v1 and Debian's framework know no android:lStar (API 31); androidx.core declares it.
  grep -l 'name="android:lStar"' "$target"/aar/*/res/values/values.xml | xargs -r sed -i '/name="android:lStar"/d'
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
  cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=br.com.tallavo.player
PROPS
  ;;
tls)
  # A self-signed certificate for the stand-in server in stubs/, and a trust store for the app.
  dir="$target/stub-tls"
  [ -f "$dir/trust.p12" ] && exit 0
  mkdir -p "$dir"
  keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1
  keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stub -file "$dir/stub.cer"
  keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$dir/stub.cer"
  ;;
esac
