#!/bin/sh
# The start: opens the app in Robolectric (standin.Start) and does the page's actions given as
# arguments, e.g.  sh stubs/start.sh activate ABCD-1234-EFGH-5678 buy pl check download install en
cd "$(dirname "$0")/.." || exit 2
START_ACTIONS=$(printf '%s\n' "$@") exec mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
