# Stand-in for Apple's developer portal (developer.apple.com/account/ios/): sign-in, App IDs,
# push certificates (the uploaded CSR signed with openssl by a stand-in CA into a certificate whose
# subject holds UID=<bundle id> and the team's organisation, valid one year) and ad hoc and store
# provisioning profiles. Each step is a plain form page; certificates and profiles download from
# the state folder.
import datetime, html, os, secrets, subprocess, tempfile, uuid

from sitecore import STATE, load, page, redirect, save

TEAM = '[TEAM_ID_PLACEHOLDER]'
ROOT = '/account/ios/'


def handle(req):
    if req.path == ROOT:
        if req.method == 'POST' and req.form.get('accountname') and req.form.get('accountpassword'):
            return redirect(ROOT, [('Set-Cookie', 'myacinfo=%s; Path=/' % secrets.token_hex(8))])
        if 'myacinfo' not in req.cookies:
            return page('<form method="post"><input id="accountname" name="accountname"><input type="password" '
                        'id="accountpassword" name="accountpassword"><input type="submit" value="Sign In"></form>')
        return page('<h1>Certificates, Identifiers &amp; Profiles</h1>')
    if 'myacinfo' not in req.cookies:
        return redirect(ROOT)
    data = load('portal', {'appIds': [], 'certificates': [], 'profiles': [],
                           'devices': [{'name': 'Test iPhone', 'udid': uuid.uuid4().hex + '0' * 8}]})
    if req.path == ROOT + 'identifiers/bundle/bundleCreate.action':
        return wizard(req, data, lambda values: [app_id_fields, app_id_confirm], register_app_id)
    if req.path == ROOT + 'certificate/certificateCreate.action':
        return wizard(req, data, lambda values: [certificate_type, app_id_select, csr_help, csr_upload], sign_csr)
    if req.path == ROOT + 'profile/profileCreate.action':
        steps = [profile_type, app_id_select, certificate_select, devices_select, profile_name]
        return wizard(req, data, lambda values: steps if values.get('type') != 'production' else
                      [s for s in steps if s is not devices_select], make_profile)
    if req.path == ROOT + 'certificate/certificateView.action':
        return page('<a href="%scertificate/certificateContentDownload.action?id=%s">Download</a>' % (ROOT, req.query['id']))
    if req.path == ROOT + 'certificate/certificateContentDownload.action':
        return download('certificate-%s.cer' % req.query['id'], 'aps_production.cer')
    if req.path == ROOT + 'profile/profileContentDownload.action':
        profile = data['profiles'][int(req.query['id']) - 1]
        return download('profile-%d.mobileprovision' % profile['n'], profile['file'])
    return 404, [], b'not found'


def wizard(req, data, steps_for, finish):
    """One form per step; the answers so far travel along as hidden fields."""
    values = dict(req.form)
    step = int(values.pop('step', 0)) if req.method == 'POST' else 0
    steps = steps_for(values)
    if step == len(steps):
        return finish(req, data, values)
    hidden = ''.join('<input type="hidden" name="%s" value="%s">' % (k, html.escape(v)) for k, v in values.items())
    return page('<form class="form" method="post" enctype="multipart/form-data"><div class="formContent">%s%s</div>'
                '<input type="hidden" name="step" value="%d"><button class="submit" role="button" type="submit">'
                'Continue</button></form>' % (hidden, steps[step](data, values), step + 1))


def download(stored, name):
    with open(os.path.join(STATE, stored), 'rb') as f:
        return 200, [('Content-Type', 'application/octet-stream'),
                     ('Content-Disposition', 'attachment; filename="%s"' % name)], f.read()


def app_id_fields(data, values):
    return ('<input class="text-input appIdName validate" name="name"><div class="radio-wrapper explicit">'
            '<input class="radio" type="radio" name="kind" value="explicit"><input class="appIdentifierString" '
            'name="identifier"></div><label><input type="checkbox" name="push" value="on">Push Notifications</label>')


def app_id_confirm(data, values):
    return ('<ul class="item-details"><li>%s</li><li>%s</li><li>Push Notifications <span class="status %s">'
            '</span></li></ul>' % (html.escape(values['name']), html.escape(values['identifier']),
                                   'enabled' if values.get('push') else 'disabled'))


def register_app_id(req, data, values):
    if values.get('kind') != 'explicit' or any(a['identifier'] == values['identifier'] for a in data['appIds']):
        return page('<p class="error">An App ID with Identifier \'%s\' is not available.</p>' % html.escape(values['identifier']))
    data['appIds'].append({'n': len(data['appIds']) + 1, 'name': values['name'],
                           'identifier': values['identifier'], 'push': bool(values.get('push'))})
    save('portal', data)
    return page('<h1>Registration complete.</h1>')


def app_id_select(data, values):
    return '<select name="appIdId">%s</select>' % ''.join(
        '<option value="%d">%s (%s)</option>' % (a['n'], html.escape(a['name']), a['identifier']) for a in data['appIds'])


def certificate_type(data, values):
    return ('<input type="radio" id="type-development" name="type" value="development">Development '
            '<input type="radio" id="type-production" name="type" value="production">Production')


def csr_help(data, values):
    return '<p>Create a Certificate Signing Request with Keychain Access, then upload it.</p>'


def csr_upload(data, values):
    return '<input type="file" class="file-input validate" name="upload">'


def sign_csr(req, data, values):
    app = data['appIds'][int(values['appIdId']) - 1]
    n = len(data['certificates']) + 1
    ca_key, ca_crt = os.path.join(STATE, 'portal-ca.key'), os.path.join(STATE, 'portal-ca.crt')
    if not os.path.exists(ca_crt):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj',
                        '/CN=Stand-in Developer Relations CA', '-keyout', ca_key, '-out', ca_crt], check=True,
                       capture_output=True)
    with tempfile.NamedTemporaryFile(suffix='.csr') as csr:
        csr.write(req.files['upload'][0][1])
        csr.flush()
        signed = subprocess.run(['openssl', 'x509', '-req', '-in', csr.name, '-CA', ca_crt, '-CAkey', ca_key,
                                 '-set_serial', str(1000 + n), '-days', '365', '-outform', 'DER', '-out',
                                 os.path.join(STATE, 'certificate-%d.cer' % n), '-subj',
                                 '/UID=%s/CN=Apple Push Services: %s/OU=%s/O=Example Vendor, Inc./C=US'
                                 % (app['identifier'], app['identifier'], TEAM)], capture_output=True)
    if signed.returncode != 0:
        return page('<p class="error">An unexpected error occurred. Please try again. </p>')
    expires = (datetime.date.today() + datetime.timedelta(days=365)).isoformat()
    data['certificates'].append({'n': n, 'appId': app['identifier'], 'type': values['type'], 'expires': expires})
    save('portal', data)
    return page('<div class="formContent"><div class="row-details push"><a href="%scertificate/certificateView.action'
                '?id=%d">Your certificate is ready.</a></div></div>' % (ROOT, n))


def profile_type(data, values):
    return ('<input type="radio" id="type-adhoc" name="type" value="adhoc">Ad Hoc '
            '<input type="radio" id="type-production" name="type" value="production">App Store')


def certificate_select(data, values):
    return '<label><input type="checkbox" name="team" value="%s">iOS Distribution</label>' % TEAM


def devices_select(data, values):
    return ('<div class="header"><label class="selectAll"><input type="checkbox" onclick="$(\'input[name=device]\')'
            '.prop(\'checked\', this.checked)">Select All</label></div>%s' % ''.join(
                '<label><input type="checkbox" name="device" value="%s">%s</label>' % (d['udid'], html.escape(d['name']))
                for d in data['devices']))


def profile_name(data, values):
    return '<input name="provisioningProfileName">'


def make_profile(req, data, values):
    app = data['appIds'][int(values['appIdId']) - 1]
    devices = [d['udid'] for d in data['devices']] if values['type'] == 'adhoc' and 'device' in values else []
    if values.get('team') != TEAM or (values['type'] == 'adhoc' and not devices):
        return page('<p class="error">Select a certificate and the devices.</p>')
    n = len(data['profiles']) + 1
    name = values['provisioningProfileName']
    with open(os.path.join(STATE, 'profile-%d.mobileprovision' % n), 'w') as f:
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0"><dict><key>Name</key><string>%s</string>'
                '<key>UUID</key><string>%s</string><key>application-identifier</key><string>%s.%s</string>'
                '<key>ProvisionedDevices</key><array>%s</array></dict></plist>\n'
                % (html.escape(name), uuid.uuid4(), TEAM, app['identifier'],
                   ''.join('<string>%s</string>' % d for d in devices)))
    data['profiles'].append({'n': n, 'name': name, 'type': values['type'], 'appId': app['identifier'],
                             'devices': devices, 'file': name.replace(' ', '_').replace('.', '') + '.mobileprovision'})
    save('portal', data)
    return page('<a href="%sprofile/profileContentDownload.action?id=%d">Download</a>' % (ROOT, n))
