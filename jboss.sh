#!/usr/bin/env bash
# Lays out the real JBoss AS 7.1.1.Final (from Maven Central) under target/ for Java 17, and starts and stops it.
# Each start begins from the laid-out configuration, with no deployments.
#   ./jboss.sh standalone [OFFSET]   start a standalone server (native port 9999+OFFSET, HTTP 8080+OFFSET), print its pid
#   ./jboss.sh domain                start a domain (host master; server-one and server-two), print its pid
#   ./jboss.sh stop PID              stop what that start started
set -e
cd "$(dirname "$0")"
J=$PWD/target/jboss-as-7.1.1.Final
M="mvn -q -B"

layout() {
  [ -f "$J/.laid-out" ] && return
  rm -rf "$J"
  $M dependency:unpack -Dartifact=org.jboss.as:jboss-as-dist:7.1.1.Final:zip -DoutputDirectory=target -Dmdep.overWriteReleases=true
  rm "$J/jboss-modules.jar"
  $M dependency:copy -Dartifact=org.jboss.modules:jboss-modules:1.12.0.Final -DoutputDirectory="$J" -Dmdep.stripVersion=true
  for m in marshalling marshalling/river; do
    a=jboss-${m/\//-}
    rm "$J/modules/org/jboss/$m/main/$a-1.3.11.GA.jar"
    $M dependency:copy -Dartifact=org.jboss.marshalling:$a:2.0.12.Final -DoutputDirectory="$J/modules/org/jboss/$m/main"
    sed -i "s/$a-1.3.11.GA.jar/$a-2.0.12.Final.jar/" "$J/modules/org/jboss/$m/main/module.xml"
  done
  sed -i '/<subsystem xmlns="urn:jboss:domain:infinispan:1.2"/,/<\/subsystem>/d' \
    "$J/standalone/configuration/standalone.xml" "$J/domain/configuration/domain.xml"
  mkdir -p "$J/acl/src/java/security/acl" "$J/acl/classes"
  cat > "$J/acl/src/java/security/acl/Group.java" <<'JAVA'
package java.security.acl;

public interface Group extends java.security.Principal {
  boolean addMember(java.security.Principal user);
  boolean removeMember(java.security.Principal user);
  boolean isMember(java.security.Principal member);
  java.util.Enumeration<? extends java.security.Principal> members();
}
JAVA
  javac --patch-module java.base="$J/acl/src" -d "$J/acl/classes" "$J/acl/src/java/security/acl/Group.java"
  local opts="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED --patch-module=java.base=$J/acl/classes --add-exports=java.base/java.security.acl=ALL-UNNAMED"
  sed -i "s|-XX:MaxPermSize=256m|$opts|" "$J/bin/standalone.conf" "$J/bin/domain.conf"
  sed -i "/<permgen /d; s|<option value=\"-server\"/>|&$(printf '<option value="%s"/>' $opts)|" "$J/domain/configuration/host.xml"
  cp -a "$J/standalone" "$J/standalone.laid-out"
  cp -a "$J/domain" "$J/domain.laid-out"
  touch "$J/.laid-out"
}

start() {
  local log=$J/$1.log expected=$2 dir=$J/${1%%-*}
  shift 2
  rm -rf "$dir"
  cp -a "$dir.laid-out" "$dir"
  : > "$log"
  setsid bash "$@" > "$log" 2>&1 < /dev/null &
  local pid=$!
  for i in $(seq 300); do
    [ "$(grep -c JBAS015874 "$log")" -ge "$expected" ] && { echo $pid; return; }
    kill -0 $pid 2> /dev/null || break
    sleep 1
  done
  kill -- -$pid 2> /dev/null || true
  cat "$log" >&2
  exit 1
}

case "$1" in
  standalone) layout >&2; start standalone-${2:-0} 1 "$J/bin/standalone.sh" -Djboss.socket.binding.port-offset=${2:-0} ;;
  domain) layout >&2; start domain 3 "$J/bin/domain.sh" ;;
  stop)
    kill -- -$2 2> /dev/null || exit 0
    for i in $(seq 30); do kill -0 -- -$2 2> /dev/null || exit 0; sleep 1; done
    kill -9 -- -$2 ;;
  *) sed -n '4,6p' "$0"; exit 2 ;;
esac
