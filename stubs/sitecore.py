# Stand-in for the web hosts the programs reach: one server on 127.0.0.1:80 and 127.0.0.1:443 (TLS
# with the certificate stubs/start makes) that routes by host name to the plain stand-in pages of
# each host. What the code saves, uploads and submits is kept in JSON files in the state folder
# (stubs/state, outside git) and served again by later pages. jQuery comes from Debian's
# libjs-jquery.
import email, email.policy, http.cookies, http.server, importlib, json, os, ssl, sys, threading
import urllib.parse

STUBS = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(STUBS, 'state')
JQUERY = '/usr/share/javascript/jquery/jquery.min.js'
LOCK = threading.RLock()
# host name -> module in stubs/ holding its pages; each has handle(req) -> (status, headers, body)
HOSTS = {
    'appserve.example': 'appserve',
    'play.google.com': 'play',
    'push-server.example': 'push',
    'developer.apple.com': 'portal',
    'itunesconnect.apple.com': 'itc',
    'accounts.google.com': 'play',
}


def load(name, default):
    path = os.path.join(STATE, name + '.json')
    if not os.path.exists(path):
        return default
    with open(path) as f:
        return json.load(f)


def save(name, data):
    with open(os.path.join(STATE, name + '.json'), 'w') as f:
        json.dump(data, f, indent=1)


def page(body, title='', status=200, headers=()):
    text = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title>'
            '<script src="/jquery.js"></script></head><body>%s</body></html>' % (title, body))
    return status, [('Content-Type', 'text/html; charset=utf-8')] + list(headers), text.encode()


def redirect(url, headers=()):
    return 303, [('Location', url)] + list(headers), b''


class Req:
    def __init__(self, handler, body):
        self.method = handler.command
        self.host = (handler.headers.get('Host') or '').split(':')[0].lower()
        url = urllib.parse.urlsplit(handler.path)
        self.path = url.path
        self.query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        cookies = http.cookies.SimpleCookie(handler.headers.get('Cookie') or '')
        self.cookies = {k: m.value for k, m in cookies.items()}
        self.body, self.form, self.files = body, {}, {}
        ctype = handler.headers.get('Content-Type') or ''
        if ctype.startswith('application/x-www-form-urlencoded'):
            self.form = dict(urllib.parse.parse_qsl(body.decode(), keep_blank_values=True))
        elif ctype.startswith('multipart/form-data'):
            message = email.message_from_bytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body,
                                               policy=email.policy.HTTP)
            for part in message.iter_parts():
                name = part.get_param('name', header='content-disposition')
                if part.get_filename() is not None:
                    if part.get_filename():
                        self.files.setdefault(name, []).append((part.get_filename(), part.get_payload(decode=True)))
                else:
                    self.form[name] = part.get_payload(decode=True).decode()
        # browsers send a textarea's line breaks as CRLF
        self.form = {k: v.replace('\r\n', '\n') for k, v in self.form.items()}


class Handler(http.server.BaseHTTPRequestHandler):
    def serve(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        req = Req(self, body)
        if req.path == '/jquery.js':
            with open(JQUERY, 'rb') as f:
                status, headers, answer = 200, [('Content-Type', 'application/javascript')], f.read()
        elif req.host in HOSTS:
            with LOCK:
                status, headers, answer = importlib.import_module(HOSTS[req.host]).handle(req)
        else:
            status, headers, answer = 404, [], b'no stand-in for this host'
        self.send_response(status)
        for header in headers:
            self.send_header(*header)
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    do_GET = do_POST = serve

    def log_message(self, form, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('Host'), form % args))


def main():
    os.makedirs(STATE, exist_ok=True)
    plain = http.server.ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    secure = http.server.ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE, 'site.crt'), os.path.join(STATE, 'site.key'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    secure.serve_forever()
