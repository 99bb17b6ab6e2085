#!/usr/bin/python3
# Stands in for the access point's UDP relay: datagrams to UDP port 39851 go to the
# node's abstract unix datagram socket "orchestrator-incoming"; datagrams the node sends to
# "orchestrator-outgoing" go out as broadcasts to 255.255.255.255:39851. Run it inside the node's
# network namespace.
import select, socket

udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
udp.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
udp.bind(('0.0.0.0', 39851))
unix = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
unix.bind('\0orchestrator-outgoing')
print('ready', flush=True)
while True:
    for s in select.select([udp, unix], [], [])[0]:
        data = s.recv(65535)
        try:
            if s is udp:    # dropped when the node is not there or its queue is full
                unix.sendto(data, socket.MSG_DONTWAIT, '\0orchestrator-incoming')
            else:
                udp.sendto(data, ('255.255.255.255', 39851))
        except OSError:
            pass
