#!/usr/bin/env bash
# Stand-in for the launcher's three servers (main server, file server and database): writes the
# static tree that they serve into target/stubs and serves it on 127.0.0.1 with python3's
# http.server. Usage: bash stubs/start.sh [port] (default 8000).
# While it runs, rewrite target/stubs/db/maintenance.json (true or false, with no newline: the
# launcher reads the whole body) or target/stubs/db/version.json to change what the launcher is told.
set -e
cd "$(dirname "$0")/.."
port=${1:-8000}
tree=target/stubs
deploy=$tree/public/deploy/last
mkdir -p "$deploy" "$tree/db" target/stubs-classes

# The application that the launcher downloads: StandInApp, packed into a jar
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/stubs-classpath.txt
javac -cp "$(cat target/stubs-classpath.txt)" -d target/stubs-classes stubs/StandInApp.java
jar cf "$deploy/app.jar" -C target/stubs-classes .
sum=$(md5sum "$deploy/app.jar" | cut -d' ' -f1)
size=$(stat -c %s "$deploy/app.jar")
printf '{"ts":%s,"launchClass":"StandInApp","whatsNewPage":"whatsnew.html","acceptDowngrade":false,"files":[{"file":"app.jar","size":%s,"checksum":"%s"}]}' \
  "$(date +%s%3N)" "$size" "$sum" > "$deploy/app.json"

# The main server: GET / (the listing), /databaseUrl and /driver (macOS only)
printf 'http://127.0.0.1:%s/db' "$port" > "$tree/databaseUrl"
echo 'Stand-in driver package' > "$tree/public/deploy/driver.pkg"
printf '{"driver":{"url":"/public/deploy/driver.pkg","checksum":"%s"}}' \
  "$(md5sum "$tree/public/deploy/driver.pkg" | cut -d' ' -f1)" > "$tree/driver"

# The file server's check file and the database's answers
echo 'Welcome' > "$tree/public/Welcome.txt"
[ -f "$tree/db/maintenance.json" ] || printf false > "$tree/db/maintenance.json"
[ -f "$tree/db/version.json" ] || echo '{"major":1,"minor":9}' > "$tree/db/version.json"

exec python3 -m http.server --bind 127.0.0.1 --directory "$tree" "$port"
