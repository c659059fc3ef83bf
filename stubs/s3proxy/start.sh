#!/usr/bin/env bash
# Stand-in for S3 in tests: starts s3proxy (an S3-compatible server) in the background on
# 127.0.0.1:<port> (default 18080) with its filesystem backend, waits until it answers and creates
# the bucket dedup-bucket. Identity local-identity, credential local-credential.
# Usage: stubs/s3proxy/start.sh [port]. Data, log and pid file go to stubs/s3proxy/target/;
# stop it with: kill "$(cat stubs/s3proxy/target/s3proxy-<port>.pid)"
set -euo pipefail
PORT="${1:-18080}"
BUCKET=dedup-bucket
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="$HERE/target"
DATA="$RUN/data-$PORT"
mkdir -p "$RUN"

if [ ! -s "$RUN/cp.txt" ]; then
  mvn -q -B -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt"
fi
sed -e "s|@PORT@|$PORT|" -e "s|@BASEDIR@|$DATA|" "$HERE/s3proxy.properties" > "$RUN/s3proxy-$PORT.properties"
mkdir -p "$DATA"

java -Dlogback.configurationFile="$HERE/logback.xml" -cp "$(cat "$RUN/cp.txt")" \
  org.gaul.s3proxy.Main --properties "$RUN/s3proxy-$PORT.properties" > "$RUN/s3proxy-$PORT.log" 2>&1 &
PID=$!
echo "$PID" > "$RUN/s3proxy-$PORT.pid"

# Up once it answers HTTP at all (403 without credentials).
for _ in $(seq 1 120); do
  code="$(curl -s -o /dev/null -w '%{http_code}' "http://127.0.0.1:$PORT/" || true)"
  [ "$code" != "000" ] && break
  if ! kill -0 "$PID" 2>/dev/null; then cat "$RUN/s3proxy-$PORT.log"; echo "s3proxy exited" >&2; exit 1; fi
  sleep 0.5
done
[ "$code" != "000" ] || { echo "s3proxy did not answer on port $PORT" >&2; exit 1; }

# Create the bucket through the S3 API (path style, signed with AWS SigV4; s3proxy needs the
# payload hash header, here the SHA-256 of the empty body).
EMPTY_SHA256=e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855
code="$(curl -s -o "$RUN/create-bucket.out" -w '%{http_code}' -X PUT \
  -H "x-amz-content-sha256: $EMPTY_SHA256" \
  --aws-sigv4 "aws:amz:us-east-1:s3" --user local-identity:local-credential \
  "http://127.0.0.1:$PORT/$BUCKET")"
case "$code" in
  200|409) echo "s3proxy pid $PID on http://127.0.0.1:$PORT, bucket $BUCKET" ;;
  *) cat "$RUN/create-bucket.out" >&2; echo "could not create bucket $BUCKET (HTTP $code)" >&2; exit 1 ;;
esac
