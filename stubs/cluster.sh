#!/bin/bash
# Stands in for the access points themselves: their network, init and device files. Node I gets
# network namespace cldc-nI with br0 (10.10.100.(10+I)/24, MAC 02:00:00:00:00:0I, a veth on the
# bridge hub0 of namespace cldc-hub, default route, so 255.255.255.255 reaches the other nodes),
# loopback and a radio wlan0 (a tap device, MAC 02:00:00:00:01:0I); the stand-ins of this folder;
# and the node, started again whenever it exits, as the device's init does. Nothing runs in the
# host's own network namespace. Needs root, iproute2, java, /usr/bin/python3, openssl.
#   cluster.sh start N                 stop an earlier run, then start nodes 1..N
#   cluster.sh stop                    kill everything in the cldc-* namespaces, delete them
#   cluster.sh exec I MAIN|CMD [ARG…]  in node I's namespace: a Java main of the project
#                                      (SystemTests.BroadcastTest, radius.Proxy, com.….X) or a command
#   cluster.sh lsql I STATEMENT        send an LSQL statement to node I's configuration server
#   cluster.sh call I SERVICE METHOD [NAME=VALUE…]   call a service of node I (TCP 39852)
# Run folder ($CLDC_RUN, default /tmp/cldc-run), per node nI/: node.log; I802config, the store,
# rewritten after each change; root/, the radio files (-Dcldc.root: root/proc/net/ieee80211/wlan0/…,
# root/var/hostapd.conf.wlan0); neighbours.wlan0, what hostapd reports; the stand-ins' logs.
set -u
STUBS=$(cd "$(dirname "$0")" && pwd)
MAIN=$(dirname "$STUBS")
RUN=${CLDC_RUN:-/tmp/cldc-run}
P=${CLDC_NS:-cldc}  # namespace name prefix, so that two runs can stand side by side
PY=/usr/bin/python3
CP=$MAIN/target/classes:${KXML_JAR:-${HOME:-/root}/.m2/repository/net/sf/kxml/kxml2/2.3.0/kxml2-2.3.0.jar}
JAVA="java -Xmx256m -XX:+UseSerialGC -Djava.library.path=$MAIN/target -cp $CP"
mac() { printf '02:00:00:00:%02x:%02x' "$1" "$2"; }

stop() {
    for ns in $(ip netns list | awk -v p="^$P-" '$1 ~ p {print $1}'); do
        for _ in 1 2 3 4 5 6 7 8 9 10; do
            pids=$(ip netns pids "$ns")
            [ -z "$pids" ] && break
            kill -9 $pids 2>/dev/null
            sleep 0.2
        done
        ip netns del "$ns"
    done
}

start() {
    local n=$1 i m ns d
    stop
    rm -rf "$RUN" && mkdir -p "$RUN" || exit 1
    [ -s /etc/cacert.pem ] && [ -s /etc/key.pem ] || openssl req -x509 -newkey rsa:2048 -sha256 -nodes \
        -days 3650 -subj /CN=node -keyout /etc/key.pem -out /etc/cacert.pem 2>/dev/null || exit 1
    set -e
    ip netns add $P-hub
    ip netns exec $P-hub sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1
    ip -n $P-hub link add hub0 type bridge
    ip -n $P-hub link set hub0 up
    for i in $(seq 1 "$n"); do
        ns=$P-n$i d=$RUN/n$i
        ip netns add $ns
        ip netns exec $ns sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1
        ip link add vh$i netns $P-hub type veth peer name br0 netns $ns
        ip -n $P-hub link set vh$i master hub0 up
        ip -n $ns link set lo up
        ip -n $ns link set br0 address "$(mac 0 $i)"
        ip -n $ns addr add 10.10.100.$((10 + i))/24 dev br0
        ip -n $ns link set br0 up
        ip -n $ns route add default dev br0
        ip -n $ns tuntap add dev wlan0 mode tap
        ip -n $ns link set wlan0 address "$(mac 1 $i)"
        mkdir -p "$d"
        cp -r "$STUBS/sample/root" "$d/"
        sed "s/10\.10\.100\.11/10.10.100.$((10 + i))/" "$STUBS/sample/I802config" > "$d/I802config"
        { for m in $(seq 1 "$n"); do [ $m = $i ] || printf '%s\t100\t0x0401\tcorp\t0\t4\t1\t54\t50\t0\t12\t1700000000\t2,4,11,22\n' "$(mac 1 $m)"; done
          cat "$STUBS/sample/neighbours"; } > "$d/neighbours.wlan0"
        setsid ip netns exec $ns $PY "$STUBS/confserver.py" serve "$d/I802config" > "$d/confserver.log" 2>&1 < /dev/null &
        setsid ip netns exec $ns $PY "$STUBS/relay.py" > "$d/relay.log" 2>&1 < /dev/null &
        setsid ip netns exec $ns $PY "$STUBS/hostapd.py" "$d" > "$d/hostapd.log" 2>&1 < /dev/null &
    done
    for i in $(seq 1 "$n"); do
        d=$RUN/n$i
        for f in confserver relay hostapd; do
            for _ in $(seq 100); do grep -qs '^ready' "$d/$f.log" && break; sleep 0.1; done
            grep -qs '^ready' "$d/$f.log" || { echo "node $i: $f did not start, see $d/$f.log" >&2; exit 1; }
        done
        setsid ip netns exec $P-n$i bash -c 'while :; do "$@"; echo "cluster.sh: node exited with status $?, starting it again"; sleep 1; done' \
            node $JAVA -Dcldc.root="$d/root" com.selrario.cldc.orchestrator.OrchestratorNode >> "$d/node.log" 2>&1 < /dev/null &
    done
    echo "started $n node(s); logs and stores under $RUN"
}

case "${1:-}" in
start) start "${2:?number of nodes}" ;;
stop) stop ;;
exec)
    i=${2:?node}; shift 2
    if [[ $1 == */* ]] || command -v "$1" > /dev/null; then exec ip netns exec $P-n$i "$@"; fi
    m=$1; shift; [[ $m == com.* ]] || m=com.selrario.cldc.$m
    exec ip netns exec $P-n$i $JAVA -Dcldc.root="$RUN/n$i/root" "$m" "$@" ;;
lsql) exec ip netns exec $P-n${2:?node} $PY "$STUBS/confserver.py" send "${3:?statement}" ;;
call) i=${2:?node}; shift 2; exec ip netns exec $P-n$i $PY "$STUBS/mgmt.py" "$@" ;;
*) sed -n '2,/^set -u/p' "$0" | sed '$d'; exit 2 ;;
esac
