# Stand-in for the appserve server's server.php: recordItc stores an app id at a build status (each
# id keeps the row number it first got), itcStatusAllForCode lists the ids now at a status as a
# PHP-serialized array {row => id} inside the <root> wrapper AppserveRecorder strips.
from sitecore import load, save


def handle(req):
    data = load('appserve', {'rows': {}, 'status': {}, 'history': []})
    action = req.query.get('action')
    if req.path == '/server.php' and action == 'recordItc':
        appid, status = req.query['a'], int(req.query['c'])
        data['rows'].setdefault(appid, len(data['rows']) + 1)
        data['status'][appid] = status
        data['history'].append([appid, status])
        save('appserve', data)
        return 200, [('Content-Type', 'text/plain')], b'ok'
    if req.path == '/server.php' and action == 'itcStatusAllForCode':
        status = int(req.query['c'])
        ids = [(data['rows'][a], a) for a, s in data['status'].items() if s == status]
        php = 'a:%d:{%s}' % (len(ids), ''.join('i:%d;s:%d:"%s";' % (row, len(a.encode()), a) for row, a in ids))
        text = '<?xml version="1.0" encoding="ISO-8859-1"?>\n\t<root>' + php + '\n\t</root>'
        return 200, [('Content-Type', 'text/xml')], text.encode('iso-8859-1')
    return 404, [], b'unknown action'
