# Stand-in for iTunes Connect (itunesconnect.apple.com): sign-in in the #authFrame frame, the
# session probe, My Apps with search and the New App dialog (its bundle ids are the developer
# portal stand-in's App IDs), each app's information, pricing and version pages (release notes,
# description, keywords, support URL, copyright, review contact, ratings, screenshots per device
# tab, icon, release type, build picker), new versions and the submit-for-review questions. Builds
# arrive from the xcodeauto stand-in at /stand-in/upload-build; a build whose "processing" time
# (epoch seconds) is still ahead is listed with a disabled radio. The app YOUR_APP_ID, named
# "Demo TEST app .", is the one isAvailableName edits.
import html, json, secrets, time

from sitecore import load, page, redirect, save

P = '/WebObjects/iTunesConnect.woa/ra/ng/app'
EDITABLE = ('Prepare for Submission', 'Developer Rejected', 'Rejected', 'Metadata Rejected')
TABS = ('iphone6', 'ipad', 'iphone4', 'iphone35')
LANGUAGES = (('4', 'Danish'), ('6', 'English'), ('9', 'French'), ('10', 'German'))
CATEGORIES = (('6', 'Games'), ('9', 'Lifestyle'), ('12', 'Reference'))
RATINGS = ('Cartoon or Fantasy Violence', 'Realistic Violence', 'Profanity or Crude Humor', 'Mature/Suggestive Themes',
           'Simulated Gambling')
QUESTIONS = ('Does your app use encryption?', 'Does your app contain third-party content?',
             'Does this app use the Advertising Identifier (IDFA)?')
STYLE = '<style>.ng-hide{display:none!important}</style>'


def new_version(number, previous=None):
    version = {'version': number, 'status': 'Prepare for Submission', 'releaseNotes': '', 'description': '',
               'keywords': '', 'supportUrl': '', 'copyright': '', 'review': {}, 'ratings': {}, 'release': '',
               'build': '', 'screenshots': {t: [] for t in TABS}, 'icon': ''}
    if previous:
        version.update({k: previous[k] for k in ('description', 'keywords', 'supportUrl', 'copyright', 'review',
                                                 'ratings', 'screenshots', 'icon')})
    return version


def initial():
    demo = new_version('1.0')
    demo['status'] = 'Ready for Sale'
    return {'sessions': [], 'builds': [], 'apps': [{'id': 'YOUR_APP_ID', 'name': 'Demo TEST app .', 'sku': 'DEMO',
            'bundleId': 'com.example.demo', 'language': '6', 'category': '9', 'price': '0', 'versions': [demo]}]}


def handle(req):
    data = load('itc', None)
    if data is None:
        data = initial()
        save('itc', data)
    if req.path == '/':
        return page(STYLE + '<iframe id="authFrame" src="/auth/signin" width="600" height="300"></iframe>', 'iTunes Connect')
    if req.path == '/auth/signin':
        if req.method == 'POST' and req.form.get('appleId') and req.form.get('pwd'):
            token = secrets.token_hex(8)
            data['sessions'].append(token)
            save('itc', data)
            return page('Signed in.', headers=[('Set-Cookie', 'myacinfo=%s; Path=/' % token)])
        return page('<form method="post"><input id="appleId" name="appleId"><input type="password" id="pwd" name="pwd">'
                    '<button type="submit">Sign In</button></form>')
    if req.path == '/stand-in/upload-build' and req.method == 'POST':
        data['builds'].append(json.loads(req.body))
        save('itc', data)
        return 200, [], b'ok'
    signed_in = req.cookies.get('myacinfo') in data['sessions']
    if req.path == '/WebObjects/iTunesConnect.woa/ra/apps/services/universalPurchaseServices':
        return (200, [], b'{}') if signed_in else (401, [], b'')
    if not signed_in:
        return redirect('/')
    if req.path in (P, P + '/'):
        return my_apps(data, req.query.get('q'))
    if req.path == P + '/create' and req.method == 'POST':
        return create_app(data, req.form)
    parts = req.path[len(P) + 1:].split('/')
    app = next(a for a in data['apps'] if a['id'] == parts[0])
    view = '/'.join(parts[1:])
    if req.method == 'POST':
        answer = post(data, app, view, req)
        save('itc', data)
        return answer
    if view == '':
        return app_info(app)
    if view == 'pricing':
        return pricing(app)
    if view == 'ios/versioninfo':
        return version_page(data, app)
    if view == 'ios/versioninfo/submit':
        return submit_page(app, '')
    return 404, [], b'not found'


def json_answer(value):
    return 200, [('Content-Type', 'application/json')], json.dumps(value).encode()


def sidebar(app):
    return ('<div class="pane-layout-sidebar"><div class="ng-scope"><ul>%s</ul><a href="%s/%s">App Information</a> '
            '<a href="%s/%s/pricing">Pricing and Availability</a></div></div><div class="pagemessage error ng-hide"></div>'
            % (''.join('<li><a href="%s/%s/ios/versioninfo">%s %s</a></li>' % (P, app['id'], v['version'], v['status'])
                       for v in reversed(app['versions'])), P, app['id'], P, app['id']))


def saver(button, url, fields):
    """Script: the button posts the fields, is in-progress meanwhile, and shows an error it gets."""
    return ('<script>$(%s).click(function(){ var b=$(this).addClass("in-progress"); $.post("%s", %s, function(r){'
            ' if (r.error) $(".pagemessage.error").text(r.error).removeClass("ng-hide"); b.removeClass("in-progress");'
            ' }, "json"); });</script>' % (json.dumps(button), url, fields))


def my_apps(data, query):
    portal = load('portal', {'appIds': []})
    body = (STYLE + '<div class="left-side"><a class="new-button">+</a><ul id="newMenu" class="ng-hide"><li><a ng-bind='
            '"l10n.interpolate(\'ITC.apps.manageyourapps.summary.newapp\')">New iOS App</a></li></ul></div>'
            '<form method="get"><input class="search-input" name="q"></form><ul>%s</ul>'
            % ''.join('<li class="app">%s</li>' % html.escape(a['name']) for a in data['apps']))
    if query is not None:
        found = [a for a in data['apps'] if query.lower() in (a['name'] + ' ' + a['bundleId'] + ' ' + a['sku']).lower()]
        body += '<ul id="searchTextResults">%s</ul>' % ''.join(
            '<li class="app"><div class="app-icon"><a href="%s/%s/ios/versioninfo">%s</a></div></li>'
            % (P, a['id'], html.escape(a['name'])) for a in found)
    body += ('<div show="modalcontent.showCreateNewAppModal" id="createModal" class="ng-hide"><div role="dialog">'
             '<div class="modal-dialog"><div class="ng-scope"><form method="post" action="%s/create">'
             '<input ng-model="createAppDetails.newApp.name.value" name="name">'
             '<input ng-model="createAppDetails.newApp.vendorId.value" name="sku">'
             '<select ng-model="createAppDetails.newApp.primaryLanguage.value" name="language"><option value="">Choose'
             '</option>%s</select><select ng-model="createAppDetails.newApp.bundleId.value" name="bundleId">'
             '<option value="">Choose</option>%s</select><div ng-show="storePlatformIOS"><a class="checkboxstyle">iOS'
             '</a><input type="hidden" name="platform"></div><button type="button" ng-click="modalcontent.'
             'showCreateNewAppModal = false">Cancel</button><button type="submit" class="primary" ng-click="saveApp()">'
             'Create</button></form></div></div></div></div>'
             % (P, ''.join('<option value="%s">%s</option>' % l for l in LANGUAGES), ''.join(
                 '<option value="%s">%s - %s</option>' % (a['identifier'], html.escape(a['name']), a['identifier'])
                 for a in portal['appIds'])))
    body += ('<script>$(".new-button").click(function(){ $("#newMenu").removeClass("ng-hide"); });'
             '$("#newMenu a").click(function(){ $("#createModal").removeClass("ng-hide"); });'
             '$("[ng-click=\'modalcontent.showCreateNewAppModal = false\']").click(function(){'
             ' $("#createModal").addClass("ng-hide"); });'
             '$(".checkboxstyle").click(function(){ $(this).addClass("checked").next().val("ios"); });</script>')
    return page(body, 'My Apps')


def create_app(data, form):
    errors = []
    if any(a['name'] == form['name'] for a in data['apps']):
        errors.append('The App Name you entered is already being used.')
    if any(a['bundleId'] == form['bundleId'] for a in data['apps']) or not form['bundleId']:
        errors.append('Choose a Bundle ID no app uses yet.')
    if form['language'] == '' or form.get('platform') != 'ios':
        errors.append('Choose a primary language and a platform.')
    if errors:
        listing = my_apps(data, None)
        text = listing[2].decode().replace('id="createModal" class="ng-hide"', 'id="createModal"').replace(
            '</form>', '<div class="pagemessage error">%s</div></form>' % ''.join(
                '<span ng-repeat="error in errorText">%s</span>' % e for e in errors))
        return listing[0], listing[1], text.encode()
    app = {'id': str(1000000000 + len(data['apps'])), 'name': form['name'], 'sku': form['sku'],
           'bundleId': form['bundleId'], 'language': form['language'], 'category': '', 'price': '',
           'versions': [new_version('1.0')]}
    data['apps'].append(app)
    save('itc', data)
    return redirect('%s/%s' % (P, app['id']))


def app_info(app):
    url = '%s/%s' % (P, app['id'])
    return page(STYLE + sidebar(app) + (
        '<input ng-model="appInfoDetails.localizedMetadata.value[currentLoc].name.value" value="%s">'
        '<select ng-model="appInfoDetails.primaryCategory.value"><option value="">Choose</option>%s</select>'
        '<button ng-click="saveAppInfoDetails()">Save</button>'
        % (html.escape(app['name']), ''.join('<option value="%s"%s>%s</option>' % (v, ' selected' if v == app['category']
                                                                                    else '', n) for v, n in CATEGORIES)))
        + saver('[ng-click="saveAppInfoDetails()"]', url + '/info', '{name: $("input[ng-model]").val(), '
                'category: $("select").val()}'), 'App Information')


def pricing(app):
    return page(STYLE + sidebar(app) + (
        '<div itc-pop-up-menu="tierSelectionID">Choose</div><div id="tierSelectionID" class="ng-hide"><div class='
        '"popupmenuinner"><table><tr><td data-tier="0">USD 0 (Free)</td></tr><tr><td data-tier="1">USD 0.99 (Tier 1)'
        '</td></tr></table></div></div><input type="hidden" id="tier" value="%s"><button ng-click="savePricingDetails()">'
        'Save</button><script>$("[itc-pop-up-menu]").click(function(){ $("#tierSelectionID").removeClass("ng-hide"); });'
        '$("#tierSelectionID td").click(function(){ $("#tier").val($(this).data("tier"));'
        ' $("[itc-pop-up-menu]").text($(this).text()); $("#tierSelectionID").addClass("ng-hide"); });</script>'
        % app['price']) + saver('[ng-click="savePricingDetails()"]', '%s/%s/pricing' % (P, app['id']),
                                '{tier: $("#tier").val()}'), 'Pricing')


def field(show, name, value, tag='input'):
    if tag == 'textarea':
        return '<div ng-show="%s"><textarea name="%s">%s</textarea></div>' % (show, name, html.escape(value))
    return '<div ng-show="%s"><input type="text" name="%s" value="%s"></div>' % (show, name, html.escape(value))


def version_page(data, app):
    v = app['versions'][-1]
    url = '%s/%s' % (P, app['id'])
    d = 'versionInfo.details.value[currentLoc].'
    review = v['review']
    body = '<div class="sectioncontentwrapper"><form id="versionForm"><div id="localizationSection">'
    if len(app['versions']) > 1:
        body += field(d + 'releaseNotes.isEditable', 'releaseNotes', v['releaseNotes'], 'textarea')
    body += (field(d + 'description.isEditable', 'description', v['description'], 'textarea')
             + field(d + 'keywords.isEditable', 'keywords', v['keywords'])
             + field(d + 'supportURL.isEditable', 'supportUrl', v['supportUrl']) + '</div>')
    body += ('<div class="screenshotZone"><ul class="pilltabgroup">%s</ul><div id="imageHolders"></div>'
             '<input type="file" id="mainDropTrayFileSelect"><a ng-click="deleteAllMedia($event, false)">Delete All</a>'
             '</div>' % ''.join('<li role="menuitem" value="%s">%s</li>' % (t, t) for t in TABS))
    body += ('<div ng-show="versionInfo.largeAppIcon.isEditable" class="inputWrapper iconDrop"><div class="appversionicon'
             ' zone" url="tempPageContent.appIconDisplayUrl"><span id="iconName">%s</span>%s<input type="file" id="icon">'
             '</div><div ng-show="fileInProgress" class="ng-hide">Uploading</div></div>'
             % (html.escape(v['icon']), '<a class="deleteButton">Delete</a>' if v['icon'] else ''))
    body += (field('versionInfo.copyright.isEditable', 'copyright', v['copyright'])
             + ''.join(field('versionInfo.appReviewInfo.%s.isEditable' % k, k, review.get(k, ''))
                       for k in ('firstName', 'lastName', 'phoneNumber'))
             + '<input type="text" ng-required="versionInfo.appReviewInfo.emailAddress.isRequired" name="emailAddress" '
               'value="%s">' % html.escape(review.get('emailAddress', '')))
    body += ('<a ng-show="versionInfo.ratings.isEditable" id="ratingsLink">Edit ratings</a><div id="ratingsModal" '
             'class="ng-hide"><table>%s</table><button type="button" ng-click="closeRatingModal(true)">Done</button>'
             '</div>' % ''.join('<tr><td>%s<input type="hidden" name="rating_%d" value="%s"></td>%s</tr>' % (
                 r, i, v['ratings'].get(str(i), ''), ''.join('<td radio-value="ITC.apps.ratings.level.%s"><a>%s</a></td>'
                                                             % (l, l) for l in (('NONE', 'INFREQUENT_MILD', 'FREQUENT_INTENSE')
                                                                                if i < 4 else ('NO', 'YES'))))
                 for i, r in enumerate(RATINGS)))
    body += ('<input type="text" name="version" ng-model="versionInfo.version.value" itc-field-orig-val="orignalVersionInfo.'
             'version.value" value="%s"><span text="Manually release this version"><a class="radiostyle" data-release='
             '"manual">Manually</a></span><span text="Automatically release this version"><a class="radiostyle" '
             'data-release="automatic">Automatically</a></span><input type="hidden" name="release" value="%s">'
             % (v['version'], v['release']))
    builds = [b for b in data['builds'] if b['bundleId'] == app['bundleId']]
    body += ('<input type="hidden" name="build" value="%s"><span id="buildShown">%s</span>%s<a ng-click="showBuildPicker()">'
             '+ Build</a><div show="modalsDisplay.buildsModal" class="ng-hide"><div class="modal-dialog"><table>%s</table>'
             '<button type="button" ng-click="closeBuildModal(false)">Cancel</button><button type="button" class="primary">'
             'Done</button></div></div></form></div>' % (v['build'], v['build'], '<a ng-click="removeBuild()">Remove</a>'
                                                         if v['build'] else '', ''.join(
                '<tr><td><a class="radiostyle%s" data-build="%s">o</a></td><td>%s</td></tr>' % (
                    ' disabled' if b.get('processing', 0) > time.time() else '', b['version'], b['version']) for b in builds)))
    body += ('<button type="button" ng-click="saveVersionDetails()">Save</button><a ng-click="submitForReviewStart()" href='
             '"%s/ios/versioninfo/submit">Submit for Review</a><a class="newVersion_link">+ Version</a>' % url)
    if v['status'] not in EDITABLE + ('Waiting For Review', 'In Review'):
        body += ('<a ng-click="openVersionModal(platform.platform)">iOS</a><div class="ng-modal ng-hide" show='
                 '"modalsDisplay.newVersion"><form method="post" action="%s/newversion"><input ng-model='
                 '"tempPageContent.newVersionNumber" name="version"><div class="modal-buttons"><button class="primary" '
                 'type="submit">Create</button></div></form></div>' % url)
    body += '<script>var base = "%s", media = %s;</script>' % (url, json.dumps(v['screenshots']))
    body += VERSION_SCRIPT + saver('[ng-click="saveVersionDetails()"]', url + '/ios/versioninfo/save',
                                   '$("#versionForm").serialize()')
    return page(STYLE + sidebar(app) + body, app['name'])


VERSION_SCRIPT = '''<script>
var tab = "iphone6", pending = 0;
function show() { $("#imageHolders").html($.map(media[tab], function(n) { return '<div class="imageHolder">' + n + "</div>"; }).join("")); }
function send(fields, file, done) {
  var form = new FormData();
  $.each(fields, function(k, v) { form.append(k, v); });
  if (file) form.append("file", file);
  return $.ajax({url: base + "/media", type: "POST", data: form, processData: false, contentType: false, dataType: "json"}).done(done);
}
show();
$(".pilltabgroup li").click(function() { tab = $(this).attr("value"); show(); });
$("#mainDropTrayFileSelect").change(function() {
  var t = tab; pending++; $(".pilltabgroup").addClass("disabled");
  send({tab: t}, this.files[0], function(list) { if (list.length >= media[t].length) media[t] = list; if (t == tab) show(); })
    .fail(function() { $(".screenshotZone").append('<div class="loadingError">Upload failed</div>'); })
    .always(function() { if (--pending == 0) $(".pilltabgroup").removeClass("disabled"); });
  this.value = "";
});
$('[ng-click="deleteAllMedia($event, false)"]').click(function() { var t = tab; media[t] = []; show(); send({tab: t, remove: "all"}, null, function() {}); });
$("#icon").change(function() {
  $('[ng-show="fileInProgress"]').removeClass("ng-hide");
  send({tab: "icon"}, this.files[0], function(name) { $("#iconName").text(name); })
    .always(function() { $('[ng-show="fileInProgress"]').addClass("ng-hide"); });
});
$(".appversionicon .deleteButton").click(function() { $(this).remove(); $("#iconName").text(""); send({tab: "icon", remove: "all"}, null, function() {}); });
$("#ratingsLink").click(function() { $("#ratingsModal").removeClass("ng-hide"); });
$("#ratingsModal td[radio-value] a").click(function() { var td = $(this).parent(); td.siblings().removeClass("checked"); td.addClass("checked").closest("tr").find("input").val(td.attr("radio-value")); });
$('[ng-click="closeRatingModal(true)"]').click(function() { $("#ratingsModal").addClass("ng-hide"); });
$("a[data-release]").click(function() { $("input[name=release]").val($(this).data("release")); });
$('[ng-click="showBuildPicker()"]').click(function() { $('[show="modalsDisplay.buildsModal"]').removeClass("ng-hide"); });
$('[ng-click="closeBuildModal(false)"]').click(function() { $('[show="modalsDisplay.buildsModal"]').addClass("ng-hide"); });
$("a[data-build]:not(.disabled)").click(function() { $("a[data-build]").removeClass("checked"); $(this).addClass("checked"); });
$('[show="modalsDisplay.buildsModal"] button.primary').click(function() {
  var b = $("a[data-build].checked").data("build");
  if (b !== undefined) { $("input[name=build]").val(b); $("#buildShown").text(b); }
  $('[show="modalsDisplay.buildsModal"]').addClass("ng-hide");
});
$('[ng-click="removeBuild()"]').click(function() { $("input[name=build]").val(""); $("#buildShown").text(""); $(this).remove(); });
$('[ng-click="openVersionModal(platform.platform)"]').click(function() { $('[show="modalsDisplay.newVersion"]').removeClass("ng-hide"); });
</script>'''


def submit_page(app, error):
    return page(STYLE + sidebar(app) + (
        '<div ng-show="tempPageContent.submittingForReview"><form name="submitforreview" method="post">'
        '<div class="pagemessage error%s">%s</div>%s<button type="submit" ng-class="{\'in-progress\':'
        'finalizeSubmitForReviewInProgress}">Submit</button></form></div><script>$("[radio-value] a").click(function(){'
        ' var s = $(this).parent(); s.siblings("input").val(s.attr("radio-value")); });</script>'
        % ('' if error else ' ng-hide', error, ''.join(
            '<p>%s <span radio-value="true"><a class="radiostyle">Yes</a></span> <span radio-value="false"><a class='
            '"radiostyle">No</a></span><input type="hidden" name="q%d"></p>' % (q, i) for i, q in enumerate(QUESTIONS)))),
        'Submit for Review')


def post(data, app, view, req):
    v = app['versions'][-1]
    form = req.form
    if view == 'info':
        if any(a['name'] == form['name'] and a is not app for a in data['apps']):
            return json_answer({'error': 'The App Name you entered is already being used.'})
        app['name'], app['category'] = form['name'], form['category']
    elif view == 'pricing':
        app['price'] = form['tier']
    elif view == 'ios/versioninfo/save':
        v.update({k: form[k] for k in ('description', 'keywords', 'supportUrl', 'copyright', 'version', 'release',
                                       'build') if k in form})
        v['releaseNotes'] = form.get('releaseNotes', v['releaseNotes'])
        v['review'] = {k: form[k] for k in ('firstName', 'lastName', 'phoneNumber', 'emailAddress')}
        v['ratings'] = {str(i): form['rating_%d' % i] for i in range(len(RATINGS))}
    elif view == 'media':
        if form['tab'] == 'icon':
            v['icon'] = '' if form.get('remove') else req.files['file'][0][0]
            return json_answer(v['icon'])
        shots = v['screenshots'][form['tab']]
        shots[:] = [] if form.get('remove') else shots + [req.files['file'][0][0]]
        return json_answer(shots)
    elif view == 'newversion':
        app['versions'].append(new_version(form['version'], v))
        return redirect('%s/%s/ios/versioninfo' % (P, app['id']))
    elif view == 'ios/versioninfo/submit':
        if not v['build'] or any(form.get('q%d' % i) not in ('true', 'false') for i in range(len(QUESTIONS))):
            return submit_page(app, 'Choose a build and answer every question.')
        v['status'] = 'Waiting For Review'
        v['answers'] = [form['q%d' % i] for i in range(len(QUESTIONS))]
        return redirect('%s/%s/ios/versioninfo' % (P, app['id']))
    return json_answer({'ok': True})
