#!/usr/bin/python3
# Stands in for hostapd's control interface: abstract unix datagram sockets
# "hostapd-all" (PING -> PONG) and "hostapd-<radio>" for each radio folder in
# DIR/root/proc/net/ieee80211 (AP-FIRST, AP-NEXT-<mac> -> the neighbour lines of
# DIR/neighbours.<radio>, re-read on each request, then FAIL). Replies carry no newline.
# Usage: hostapd.py DIR   (inside the node's network namespace)
import os, select, socket, sys

folder = sys.argv[1]
socks = {}
for name in ['all'] + sorted(os.listdir(folder + '/root/proc/net/ieee80211')):
    s = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
    s.bind('\0hostapd-' + name)
    socks[s] = name


def neighbours(radio):
    try:
        with open('%s/neighbours.%s' % (folder, radio), encoding='latin-1') as f:
            return [l.rstrip('\r\n') for l in f if l.strip() and not l.startswith('#')]
    except OSError:
        return []


def answer(radio, req):
    if radio == 'all':
        return 'PONG' if req == 'PING' else 'FAIL'
    lines = neighbours(radio)
    macs = [l.split('\t')[0] for l in lines]
    if req == 'AP-FIRST' and lines:
        return lines[0]
    if req.startswith('AP-NEXT-') and req[8:] in macs[:-1]:
        return lines[macs.index(req[8:]) + 1]
    return 'FAIL'


print('ready', flush=True)
while True:
    for s in select.select(list(socks), [], [])[0]:
        data, sender = s.recvfrom(1024)
        if sender:
            s.sendto(answer(socks[s], data.decode('latin-1').strip('\0\r\n ')).encode('latin-1'), sender)
