#!/usr/bin/python3
# Stands in for a management tool: sends one InvocationMessage to a node's TCP port 39852
# (XML + NUL out, one XML + NUL back) and prints the InvocationResult.
# Exits 1 if the reply is empty or holds an ExceptionRecord.
# Usage: mgmt.py [-h HOST] SERVICE METHOD [NAME=VALUE ...]   (HOST defaults to 127.0.0.1)
import socket, sys


def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')


args, host = sys.argv[1:], '127.0.0.1'
if args[:1] == ['-h']:
    host, args = args[1], args[2:]
if len(args) < 2:
    sys.exit('usage: mgmt.py [-h HOST] SERVICE METHOD [NAME=VALUE ...]')
msg = '<InvocationMessage><class>%s</class><method>%s</method>' % (args[0], args[1])
for p in args[2:]:
    k, _, v = p.partition('=')
    msg += '<%s>%s</%s>' % (k, esc(v), k)
s = socket.create_connection((host, 39852), 20)
s.settimeout(20)
s.sendall((msg + '</InvocationMessage>').encode() + b'\0')
reply = b''
while b'\0' not in reply:
    d = s.recv(4096)
    if not d:
        break
    reply += d
text = reply.split(b'\0')[0].decode('latin-1')
print(text)
sys.exit(1 if not text or '<ExceptionRecord>' in text else 0)
