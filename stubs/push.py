# Stand-in for the push-notification server (push-server.example): sign-in, new iOS app with its
# APNS .p12, the app list searched by name or bundle id, and each app's Android settings. The .p12
# files are kept beside push.json in the state folder. The session cookie is sent over HTTPS only.
import html, os, secrets

from sitecore import STATE, load, page, redirect, save

SUCCESS = '<div class="alert alert-success">Saved.</div>'


def handle(req):
    if req.path == '/users/login':
        if req.method == 'POST' and req.form.get('email') and req.form.get('password'):
            return redirect('/apps/manage-apps', [('Set-Cookie', 'pushsession=%s; Path=/; Secure' % secrets.token_hex(8))])
        return page('<form method="post"><input type="text" name="email"><input type="password" name="password">'
                    '<button type="submit">Sign In</button></form>', 'Sign in')
    if 'pushsession' not in req.cookies:
        return redirect('/users/login')
    data = load('push', {'apps': []})
    if req.path == '/apps/new-app':
        return page('<form method="post" action="/apps/update-app" enctype="multipart/form-data">'
                    '<input id="apple_app_name" name="apple_app_name"><input id="apple_app_id" name="apple_app_id">'
                    '<select id="apple_apns_platform" name="apple_apns_platform"><option value="">Choose</option>'
                    '<option value="APNS_SANDBOX">Sandbox</option><option value="APNS">Production</option></select>'
                    '<label for="apns_cert">Certificate</label><div class="fileupload"><input type="file" name="apns_cert">'
                    '</div><button type="submit">Save</button></form>', 'New app')
    if req.path == '/apps/update-app' and req.method == 'POST':
        name, p12 = req.files['apns_cert'][0]
        app = {'n': len(data['apps']) + 1, 'name': req.form['apple_app_name'], 'bundleId': req.form['apple_app_id'],
               'platform': req.form['apple_apns_platform'], 'p12': name}
        with open(os.path.join(STATE, 'push-%d.p12' % app['n']), 'wb') as f:
            f.write(p12)
        data['apps'].append(app)
        save('push', data)
        return page(SUCCESS)
    if req.path == '/apps/manage-apps':
        query = req.query.get('q', '').lower()
        rows = ''.join('<tr><td><a href="https://push-server.example/apps/edit-app/%d">%s</a></td><td>%s</td></tr>'
                       % (a['n'], html.escape(a['name']), a['bundleId']) for a in data['apps']
                       if query in (a['name'] + ' ' + a['bundleId']).lower())
        return page('<table><tr><th>Apple App Name</th><th>Bundle ID</th></tr>%s</table>' % rows, 'Apps')
    if req.path.startswith('/apps/edit-app/'):
        app = data['apps'][int(req.path.rsplit('/', 1)[1]) - 1]
        message = ''
        if req.method == 'POST':
            app.update({k: req.form[k] for k in ('android_app_name', 'android_app_id', 'gcm_api_key')})
            save('push', data)
            message = SUCCESS
        fields = ''.join('<input type="text" id="%s" name="%s" value="%s">' % (k, k, html.escape(app.get(k, '')))
                         for k in ('android_app_name', 'android_app_id', 'gcm_api_key'))
        return page('%s<form method="post">%s<button type="submit">Save</button></form>' % (message, fields), app['name'])
    return 404, [], b'not found'
