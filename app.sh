#!/usr/bin/env bash
# Builds and runs the app under Robolectric. Usage: app.sh test | start | server CODE...
# Maven puts no AAR on a class path, so each AAR's classes.jar is written as the .jar that
# Maven asks for, and aapt makes the resources and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
mvn() { command mvn -B "$@"; }
repo=$HOME/.m2/repository
fw=/usr/share/android-framework-res/framework-res.apk
[ -f $fw ] && command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
mkdir -p target/aar target/generated-sources/r

# activation.example points at this machine; its certificate is trusted by the app's JVM.
echo "127.0.0.1 activation.example" >target/hosts
if [ ! -f target/trust.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -dname CN=activation.example -ext SAN=dns:activation.example \
    -validity 3650 -keystore target/server.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias server -keystore target/server.p12 -storepass changeit -file target/server.crt
  keytool -importcert -noprompt -alias server -file target/server.crt -keystore target/trust.p12 -storepass changeit
fi

server() { exec java stubs/ActivationServer.java target/server.p12 changeit "$@"; }
[ "${1:-}" = server ] && { shift; server "$@"; }
path() { IFS=: read -r g a v <<<"$1"; echo "$repo/${g//.//}/$a/$v/$a-$v"; }

# Resolution fails on each AAR that a POM names as a jar: fetch those AARs, write their classes.jar.
while ! mvn -q dependency:resolve -DincludeScope=test >target/resolve.log 2>&1; do
  missing=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' target/resolve.log | grep -v '^com.evdeto:' | sed 's/:jar:/:/' | sort -u)
  [ -n "$missing" ] || { cat target/resolve.log; exit 1; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for c in $missing; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } >target/aar/pom.xml
  mvn -q -f target/aar/pom.xml dependency:resolve
  for c in $missing; do p=$(path "$c"); unzip -p "$p.aar" classes.jar >"$p.jar"; done
done

# Every resolved AAR: classes into target/classes (test ones into test-classes), oldest first so the
# newest copy of a class wins; resources, newest first, with what aapt v1 can't read rewritten.
mvn -q dependency:list -DincludeScope=test -DoutputFile=target/deps.txt
args=() pkgs=()
while read -r ga v scope; do
  p=$(path "$ga:$v"); [ -f "$p.aar" ] || continue
  d=target/aar/${ga/:/_}_$v
  [ -d $d ] || { mkdir -p $d && unzip -q -o "$p.aar" 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    find $d/res -name '*.xml' -exec sed -i -E '/android:lStar/d; s/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true; }
  out=target/classes; [ $scope = test ] && out=target/test-classes
  mkdir -p $out && unzip -p "$p.aar" classes.jar >target/aar/classes.jar 2>/dev/null && unzip -q -o target/aar/classes.jar -d $out
  [ -d $d/res ] || continue
  args=(-S $d/res "${args[@]}"); pkgs+=($(grep -oE 'package="[^"]+"' $d/AndroidManifest.xml | cut -d'"' -f2))
done < <(grep -oE '[^ :]+:[^ :]+:(jar|aar):[^ :]+:[a-z]+' target/deps.txt | sed -E 's/:(jar|aar):/ /; s/:/ /2' | sort -V -k2)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $fw -J target/generated-sources/r -F target/app.ap_
rm target/generated-sources/r/com/evdeto/app/R.java

case "${1:-test}" in
  start) mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false && echo "screen saved: target/screen.png" ;;
  test)
    server ABCD-1234-EFGH-5678 QRCO-DE12-3456-7890 & pid=$!
    trap 'kill $pid' EXIT
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 1; done
    mvn test ;;
esac
