#!/usr/bin/python3
# Stands in for the access point's configuration server: LSQL over HTTP on
# 127.0.0.1:80 and change notifications on 127.0.0.1:8001, over a store loaded from an I802config
# file and written back to it after every change. Run it inside the node's network namespace.
#   confserver.py serve FILE   serve the store in FILE
#   confserver.py send STMT    send one LSQL statement (e.g. with origin="web" for an outside
#                              change) to the server, print the lsql_result; exit 1 unless rc is 0
import copy, os, queue, socket, socketserver, sys, threading, urllib.parse
import xml.etree.ElementTree as ET

lock = threading.Lock()     # guards store and subscribers
store = []                  # the objects: children of I802config
subscribers = []            # sockets that sent <notify>conf_change</notify>
pushes = queue.Queue()      # (origin, [changed objects as XML]) to send to subscribers
path = None


def esc(s):
    s = s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')
    return ''.join(c if ord(c) < 127 else '&#%d;' % ord(c) for c in s)


def ser(e):
    attrs = ''.join(' %s="%s"' % (k, esc(v)) for k, v in e.attrib.items())
    return '<%s%s>%s%s</%s>' % (e.tag, attrs, esc(e.text or ''), ''.join(ser(c) for c in e), e.tag)


def document(sep):
    return '<?xml version="1.0"?>' + sep + '<I802config>' + sep + ''.join(ser(o) + sep for o in store) + '</I802config>' + sep


def save():
    with open(path + '.tmp', 'w') as f:
        f.write(document('\n'))
    os.replace(path + '.tmp', path)


def matches(o, t, where):
    if o.tag != t.tag or t.get('name') not in (None, o.get('name')):
        return False
    return where is None or o.findtext(where[0]) == where[1]


def execute(stmt):
    """Returns the reply body and, if the store changed, (origin, changed objects as XML)."""
    root = ET.fromstring(stmt)
    if root.tag == 'get_conf':
        with lock:
            return document(''), None
    op = root[0]
    t = op[0]
    eq = root.find('where/eq')
    where = None if eq is None else (eq.findtext('field'), eq.findtext('scalar') or '')
    with lock:
        hits = [o for o in store if matches(o, t, where)]
        if op.tag == 'insert':
            hits = [copy.deepcopy(t)]
            store.extend(hits)
        elif op.tag == 'update':
            if not hits and t.tag == 'config':          # the commit: upsert config
                hits = [ET.Element('config')]
                store.extend(hits)
            for o in hits:
                for f in t:
                    (o.find(f.tag) if o.find(f.tag) is not None else ET.SubElement(o, f.tag)).text = f.text
        elif op.tag == 'delete':
            for o in hits:
                store.remove(o)
        elif op.tag != 'select':
            raise ValueError('unknown statement ' + op.tag)
        body = '<lsql_result><rc>0</rc><counter>%d</counter>' % len(hits)
        if op.tag == 'select' and hits:
            body += '<dataset>' + ''.join(ser(o) for o in hits) + '</dataset>'
        note = None
        if op.tag != 'select' and hits:
            save()
            note = (op.get('origin'), [] if op.tag == 'delete' else [ser(o) for o in hits])
        return body + '</lsql_result>', note


class Http(socketserver.BaseRequestHandler):
    def handle(self):
        s = self.request
        s.settimeout(20)
        data = b''
        while b'\r\n\r\n' not in data:
            d = s.recv(4096)
            if not d:
                break
            data += d
        line = data.split(b'\r\n', 1)[0].decode('latin-1')
        target = line[line.find(' ') + 1:line.rfind(' ')]   # parsed by hand: get_conf comes unescaped
        params = {}
        for kv in target.partition('?')[2].split('&'):
            k, _, v = kv.partition('=')
            params[k] = urllib.parse.unquote(v, encoding='latin-1')
        note = None
        if 'lsql' not in params:
            reply = 'HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nno lsql parameter\n'
        else:
            try:
                body, note = execute(params['lsql'])
            except Exception as e:
                body = '<lsql_result><rc>1</rc><counter>0</counter><error>%s</error></lsql_result>' % esc(repr(e))
            print('%s\n  -> %s' % (params['lsql'], body[:300]), flush=True)
            reply = 'HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n' + body
        s.sendall(reply.encode('ascii'))
        s.shutdown(socket.SHUT_RDWR)                         # the client reads to end of stream
        if note:
            pushes.put(note)


class Notify(socketserver.BaseRequestHandler):
    def handle(self):
        s, buf = self.request, b''
        try:
            while True:
                d = s.recv(4096)
                if not d:
                    break
                buf += d
                while b'\0' in buf:
                    rec, buf = buf.split(b'\0', 1)
                    if b'conf_change' in rec and s not in subscribers:
                        with lock:
                            subscribers.append(s)
                        print('subscriber added', flush=True)
        except OSError:
            pass
        with lock:
            if s in subscribers:
                subscribers.remove(s)


def notifier():
    while True:
        origin, objects = pushes.get()
        o = '' if origin is None else ' origin="%s"' % esc(origin)
        msgs = ['<object_changed%s>%s</object_changed>' % (o, x) for x in objects] + ['<conf_changed%s/>' % o]
        data = b''.join(m.encode('ascii') + b'\0' for m in msgs)
        with lock:
            subs = list(subscribers)
        for s in subs:
            try:
                s.sendall(data)
            except OSError:
                with lock:
                    if s in subscribers:
                        subscribers.remove(s)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def serve(file):
    global path
    path = file
    store.extend(ET.parse(file).getroot())
    notify, http = Server(('127.0.0.1', 8001), Notify), Server(('127.0.0.1', 80), Http)
    threading.Thread(target=notify.serve_forever, daemon=True).start()
    threading.Thread(target=notifier, daemon=True).start()
    print('ready', flush=True)
    http.serve_forever()


def send(stmt):
    unsafe = '$&+,/:;=?@ \'"<>#%{}|\\~^[]`'
    q = ''.join(c if ' ' <= c <= '~' and c not in unsafe else '%%%02x' % ord(c) for c in stmt)
    s = socket.create_connection(('127.0.0.1', 80), 20)
    s.sendall(('GET /cgi-bin/notify.cgi?object=lsql&lsql=%s HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n' % q).encode('ascii'))
    data = b''
    while True:
        d = s.recv(4096)
        if not d:
            break
        data += d
    body = data.partition(b'\r\n\r\n')[2].decode('latin-1')
    print(body)
    return 0 if '<rc>0</rc>' in body else 1


if __name__ == '__main__':
    if len(sys.argv) == 3 and sys.argv[1] == 'serve':
        serve(sys.argv[2])
    elif len(sys.argv) == 3 and sys.argv[1] == 'send':
        sys.exit(send(sys.argv[2]))
    else:
        sys.exit('usage: confserver.py serve FILE | send STATEMENT')
