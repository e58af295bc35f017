#!/usr/bin/env bash
# The start command: the stand-in API server on a free local port and the app under Robolectric, its host,
# from the launcher activity. Type remote-control keys, one a line (UP, DOWN, LEFT, RIGHT, ENTER, BACK, 0-9,
# CH+, CH-, media keys such as MEDIA_NEXT, "long ENTER"); "shot FILE" saves a PNG of the screen; "quit" stops.
# BUILD_DIR picks the build folder.
set -e
cd "$(dirname "$0")"
B=${BUILD_DIR:-$PWD/target}
(command -v aapt && test -e /usr/share/android-framework-res/framework-res.apk) >/dev/null || (apt-get update -qq && apt-get install -y -qq aapt android-framework-res)
mvn -q -B -Dbuild.dir="$B" test-compile dependency:build-classpath -Dmdep.outputFile="$B/test.classpath" >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g \
    -cp "$B/test-classes:$B/classes:$(cat "$B/test.classpath")" org.junit.runner.JUnitCore host.Start
