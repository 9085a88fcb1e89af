# Stand-in for the Google Play console (play.google.com/apps/publish/) and the Google sign-in
# (accounts.google.com). Each app keeps its package (read from the AndroidManifest.xml of its first
# APK, in text form), title, language, ads answer, price, releases (APK file name, release notes,
# rolled out or not) and store listing (title, description, screenshot and icon file names).
import html, io, re, secrets, urllib.parse, zipfile

from sitecore import load, page, redirect, save

CONSOLE = '/apps/publish/'


def handle(req):
    if req.host == 'accounts.google.com':
        return sign_in(req)
    if 'SID' not in req.cookies:
        url = 'https://play.google.com' + req.path + ('?' + urllib.parse.urlencode(req.query) if req.query else '')
        return redirect('https://accounts.google.com/ServiceLogin?' + urllib.parse.urlencode({'continue': url}))
    data = load('play', {'apps': []})
    if req.path == CONSOLE:
        return app_list(data, req.query.get('q'))
    if req.path == CONSOLE + 'create':
        if req.method == 'GET':
            return page('<form method="post"><select name="language"><option value="de-DE">German</option>'
                        '<option value="en-US">English (United States)</option></select>'
                        '<input name="title"><button id="create" type="submit">Create</button></form>')
        data['apps'].append({'n': len(data['apps']) + 1, 'package': None, 'title': req.form['title'],
                             'language': req.form['language'], 'containsAds': None, 'price': None,
                             'releases': [], 'listing': {}})
        save('play', data)
        return redirect(CONSOLE + 'app?n=%d' % len(data['apps']))
    app = data['apps'][int(req.query['n']) - 1]
    message = ''
    if req.method == 'POST':
        message = post(app, req)
        save('play', data)
    return app_page(app, req.path[len(CONSOLE):], message)


def sign_in(req):
    if req.method == 'POST' and req.form.get('identifier') and req.form.get('password'):
        cookie = 'SID=%s; Domain=google.com; Path=/' % secrets.token_hex(8)
        return redirect(req.form['continue'], [('Set-Cookie', cookie)])
    return page('<form method="post" action="/ServiceLogin"><input type="hidden" name="continue" value="%s">'
                '<input id="identifierId" type="email" name="identifier"><input type="password" name="password">'
                '<button type="submit">Next</button></form>' % html.escape(req.query.get('continue', req.form.get('continue', ''))))


def app_list(data, query):
    body = ('<form method="get"><input id="app-search" name="q"><button type="submit">Search</button></form>'
            '<form method="get" action="%screate"><button id="create-app" type="submit">Create app</button></form>' % CONSOLE)
    if query is not None:
        found = [a for a in data['apps'] if query.lower() in ((a['package'] or '') + ' ' + a['title']).lower()]
        body += '<div id="search-results"><ul>%s</ul></div>' % ''.join(
            '<li class="app"><a href="%sapp?n=%d">%s %s</a></li>' % (CONSOLE, a['n'], html.escape(a['title']), a['package'] or '')
            for a in found)
    return page(body, 'All applications')


def post(app, req):
    """Saves one form of the app's pages; the answer is the page message."""
    if req.path.endswith('/pricing'):
        app['containsAds'] = req.form.get('containsAds', app['containsAds'])
        app['price'] = req.form.get('price', app['price'])
    elif req.path.endswith('/release/new'):
        name, apk = req.files['apk'][0]
        with zipfile.ZipFile(io.BytesIO(apk)) as z:
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8', 'replace')).group(1)
        if app['package'] not in (None, package):
            return '<p class="pagemessage error">APK package %s is not %s</p>' % (package, app['package'])
        app['package'] = package
        app['releases'].append({'apk': name, 'notes': req.form['releaseNotes'], 'rolledOut': False})
    elif req.path.endswith('/listing'):
        listing = app['listing']
        listing['title'], listing['description'] = req.form['listingTitle'], req.form['fullDescription']
        for field in ('phoneScreenshots', 'tabletScreenshots', 'hiResIcon'):
            if field in req.files:
                listing[field] = [name for name, _ in req.files[field]]
    elif req.path.endswith('/rollout'):
        app['releases'][-1]['rolledOut'] = True
        return '<p class="pagemessage rollout-started">Rollout started</p>'
    return '<p class="pagemessage saved">Saved</p>'


def app_page(app, view, message):
    n = app['n']
    body = ('<nav><a class="nav-listing" href="%(c)slisting?n=%(n)d">Store listing</a> '
            '<a class="nav-pricing" href="%(c)spricing?n=%(n)d">Pricing &amp; distribution</a> '
            '<a class="nav-releases" href="%(c)sreleases?n=%(n)d">App releases</a></nav><h1>%(t)s</h1>%(m)s'
            % {'c': CONSOLE, 'n': n, 't': html.escape(app['title']), 'm': message})
    checked = lambda value, field: ' checked' if app[field] == value else ''
    draft = app['releases'] and not app['releases'][-1]['rolledOut']
    if view == 'pricing':
        body += ('<form method="post"><p>Contains ads? <input type="radio" name="containsAds" value="yes"%s>Yes '
                 '<input type="radio" name="containsAds" value="no"%s>No</p><p><input type="radio" name="price" '
                 'value="paid"%s>Paid <input type="radio" name="price" value="free"%s>Free</p>'
                 '<button id="save" type="submit">Save</button></form>'
                 % (checked('yes', 'containsAds'), checked('no', 'containsAds'), checked('paid', 'price'), checked('free', 'price')))
    elif view == 'releases':
        body += '<ul>%s</ul><a id="new-production-release" href="%srelease/new?n=%d">Create release</a>' % (''.join(
            '<li>%s %s</li>' % (html.escape(r['apk']), 'rolled out' if r['rolledOut'] else 'draft') for r in app['releases']), CONSOLE, n)
        if draft:
            body += '<form method="get" action="%sreview"><input type="hidden" name="n" value="%d">' \
                    '<button id="review-release" type="submit">Review</button></form>' % (CONSOLE, n)
    elif view == 'release/new':
        body += ('<form method="post" enctype="multipart/form-data"><input type="file" name="apk">'
                 '<textarea name="releaseNotes"></textarea><button id="save" type="submit">Save</button></form>')
    elif view == 'review' and draft:
        body += ('<p>%s</p><form method="post" action="%srollout?n=%d"><button id="start-rollout" type="submit">'
                 'Start rollout to production</button></form>' % (html.escape(app['releases'][-1]['apk']), CONSOLE, n))
    elif view == 'listing':
        listing = app['listing']
        body += ('<form method="post" enctype="multipart/form-data"><input name="listingTitle" value="%s">'
                 '<textarea name="fullDescription">%s</textarea><input type="file" name="phoneScreenshots" multiple>'
                 '<input type="file" name="tabletScreenshots" multiple><input type="file" name="hiResIcon">'
                 '<button id="save" type="submit">Save</button></form>'
                 % (html.escape(listing.get('title', '')), html.escape(listing.get('description', ''))))
    return page(body, app['title'])
