/*
 * Drives a Firefox browser through Selenium across the iOS developer portal for the app described
 * by a DirData. It registers the app ID, requests a production push certificate and creates ad-hoc
 * and production provisioning profiles. Browser downloads land in the parent of the data
 * directory. Sikuli scripts handle the desktop steps: writing the signing request and exporting
 * the imported certificate as a .p12. Each portal action goes through beLoggedIn first. The
 * certificate flows run startCert, then uploadDownloadCert, then the import and export, then
 * verifyP12, with an injected page hook signalling server errors that drives the retry logic.
 */
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;

/**
 * The browser field and the q, waitFor, waitForXpath, waitForFile and newFirefoxProfile helpers
 * are not declared here, so they come from SFSeleniumBase.
 */
public class iTunesDeveloperInterface extends SFSeleniumBase {
    private static final String PWD = "PASSWORD_PLACEHOLDER";

    private static final String PROVISIONINGPROFILENAMEINPUTSEL = "input[name=\"provisioningProfileName\"]";
    private DirData data;
    /**
     * Set to true as soon as the login form is submitted, so later calls on the same instance skip
     * the login page.
     */
    public boolean loggedIn = false;
    private final String APPID_NAME_SELECTOR = ".text-input.appIdName.validate";
    private final String CERTDOWNLOAD_LINK = "[href^=\"/account/ios/certificate/certificateContentDownload.action\"]";
    private final String PROFILE_DOWNLOADER_LINK = "[href^=\"/account/ios/profile/profileContentDownload.action\"]";
    /**
     * Fixed pause in milliseconds between wizard steps, used wherever the code sleeps instead of
     * waiting for a selector.
     */
    private final long WAITTIME = 3800;

    /**
     * The download preferences must be on the profile before FirefoxDriver is built, since the
     * browser reads them at launch; they make octet-stream files save silently into the data
     * directory's parent.
     */
    public iTunesDeveloperInterface(DirData data) {
        FirefoxProfile downloady = newFirefoxProfile();
        downloady.setPreference("browser.download.manager.showWhenStarting", false);

        downloady.setPreference("browser.download.dir", data.getDataDir().getParentFile()
                .getAbsolutePath()); //Specify location for storing downloaded file

        //Save binary downloads without asking
        downloady.setPreference("browser.helperApps.neverAsk.saveToDisk",
                "application/octet-stream");

        //Use the custom download directory
        downloady.setPreference("browser.download.folderList", 2);
        // folderList 2 makes Firefox use browser.download.dir instead of its default Downloads
        // folder.
        browser = new FirefoxDriver(downloady);
        this.data = data;
    }

    /**
     * Delegates after an explicit cast, so an AppData that is not a DirData at runtime fails with
     * ClassCastException.
     */
    public iTunesDeveloperInterface(AppData data) {
        this((DirData) data);
    }

    /**
     * Logs in only while loggedIn is false; the portal session then lives in the browser's cookies
     * for the rest of this instance.
     */
    private void beLoggedIn() {
        if (!loggedIn) {
            browser.get("http://developer.apple.com/account/ios/");
            WebElement elementuser = q("#accountname");
            WebElement elementpass = q("#accountpassword");
            elementuser.sendKeys("developer@appaccount.example");
            elementpass.sendKeys(PWD);
            q("input[type=submit]").click();

            loggedIn = true;
        }
    }

    public void createAppID() throws Exception {
        beLoggedIn();

        String name = data.getTitle();
        String bundleID = data.getId();

        browser.get(
                "https://developer.apple.com/account/ios/identifiers/bundle/bundleCreate.action");
        // Each character outside A-Za-z0-9 becomes a space rather than being removed, so "My-App!"
        // becomes "My App " with the same length. That means only an empty title reaches the "bad
        // name" exception.
        String simplename = name.replaceAll("[^A-Za-z0-9]", " ");
        if (simplename.length() < 1) {
            throw new Exception("bad name");
        }

        waitFor(APPID_NAME_SELECTOR);
        q(APPID_NAME_SELECTOR).sendKeys(simplename);

        q(".radio-wrapper.explicit input.radio").click();

        q(".radio-wrapper.explicit input.appIdentifierString").sendKeys(bundleID);
        // Push is enabled on the app ID so that startCert can later issue a production push
        // certificate for it.
        q("input[type=checkbox][name=push]").click();

        q(".submit[role=button]").click();

        // The first Continue leads to a confirmation page where push shows as enabled, and the
        // second click submits the registration.
        waitFor(".item-details >li .status.enabled");

        q(".submit[role=button]").click();

        waitForXpath("//h1[contains(., 'Registration complete')]");

    }

    private void startCert() throws Exception {
        beLoggedIn();
        String bundleID = data.getId();

        browser.get(
                "https://developer.apple.com/account/ios/certificate/certificateCreate.action");

        // Chooses the production certificate type; the hook injected next survives the following
        // steps because the wizard advances in-page through ajax rather than by navigation.
        q("input#type-production").click();

        //Mark the page red when the server reports an unexpected error
        ((JavascriptExecutor) browser).executeScript(
                "$( document ).ajaxComplete(function(evt, obj) { " +
                        "if(obj && obj.responseText && obj.responseText.indexOf('An unexpected " +
                        "error occurred. Please try again. ')>-1 ){ document.body.style" +
                        ".background = 'red'; } } )");
        //TODO: Check that it is actually CSRM
        Thread.sleep(WAITTIME);

        q(".submit[role=button]").click();

        //Page two.

        Thread.sleep(WAITTIME);

        // Picks the app ID whose option text contains the bundle identifier, failing with an
        // exception if none does.
        selectorSelect(bundleID);

        Thread.sleep(WAITTIME);

        q(".submit[role=button]").click();
        Thread.sleep(WAITTIME);

        q(".submit[role=button]").click();

    }

    /**
     * Requires the app ID from createAppID to exist, and needs the Sikuli scripts on the Desktop
     * along with a desktop session they can drive.
     */
    public void createPushCert() throws Exception {
        String name = data.getTitle();

        startCert();

        // A title containing a space is wrapped in quotes so the Sikuli script receives it as one
        // argument.
        if (name.indexOf(' ') == -1) {
            SikuliRunner.run(os.path.Pathutil.expanduser("~/Desktop/CreateSigReq.sikuli") + " " +
                    "--args " + name);
        } else {
            SikuliRunner.run(os.path.Pathutil.expanduser("~/Desktop/CreateSigReq.sikuli") + " " +
                    "--args \"" + name + "\"");
        }

        // The signing request is moved beside the browser's downloads, the data directory's
        // parent, before its path is typed into the upload field.
        File myCSR = new File(data.getDataDir().getParentFile(),
                "CertificateSigningRequest.certSigningRequest");

        Files.move(
                os.path.Pathutil.expanduser(
                        "~/Desktop/CertificateSigningRequest" +
                                ".certSigningRequest"),
                myCSR);

        uploadDownloadCert(myCSR);

        //Open the downloaded certificate so it gets imported.
        File output = new File(data.getDataDir().getParentFile(), "aps_production.cer");
        // The certificate arrives through the browser download, so the code waits for the file
        // before asking the OS to open it, which imports it.
        waitForFile(output);

        os.path.Pathutil.osOpen(output);

        //Run the SikuliScript that exports the certificate as .p12
        SikuliRunner.run(
                os.path.Pathutil.expanduser("~/Desktop/ExportCertP12.sikuli") + " " +
                        "--args " + data.getId());

        // The export script writes Certificates.p12 to the Desktop; it is moved beside the other
        // downloads and then checked against the app's id and title.
        waitForFile(os.path.Pathutil.expanduser("~/Desktop/Certificates.p12"));

        File outputP12 = new File(data.getDataDir().getParentFile(), "Certificates.p12");

        Files.move(os.path.Pathutil.expanduser("~/Desktop/Certificates.p12"), outputP12);

        //Verify by loading it; it should list matching values
        verifyP12(data, outputP12);
    }

    /**
     * Expects the upload page that startCert ends on. On success it clicks through to the new
     * certificate and its download link, which saves aps_production.cer.
     */
    private void uploadDownloadCert(File myCSR) throws Exception {

        waitFor(".formContent .file-input.validate");
        q(".formContent .file-input.validate")
                .sendKeys(myCSR.getAbsolutePath());

        //Click Continue
        waitFor(".submit[role=button]");
        q(".submit[role=button]").click();

        try {
            waitFor(".formContent .row-details.push [href^=\"/account/ios/certificate\"]");
        } catch (Exception nocert) {
            // A red body background means the injected ajaxComplete hook saw the server's
            // unexpected-error text. In that case the code mails a notice, waits a minute, reruns
            // the whole wizard and recurses with the same CSR.
            if (((JavascriptExecutor) browser)
                    .executeScript("return document.body.style.background")
                    .toString().equals
                            ("red")) {

                //Unexpected error response. Send a mail and restart the certificate request.
                SendMailTLS.mail("Create-certificate encountered an unexpected error response" +
                        ". Sorry man.");
                Thread.sleep(60000);
                startCert();
                uploadDownloadCert(myCSR);
                return;
            } else {
                // When the page is not red, the comparison result is only printed to stderr and
                // execution continues to the link lookup.
                System.err.println(
                        ((JavascriptExecutor) browser)
                                .executeScript("return document.body.style" +
                                        ".background")
                                .equals("red"));
            }
        }

        q(".formContent .row-details.push [href^=\"/account/ios/certificate\"]").click();

        waitFor(CERTDOWNLOAD_LINK);
        q(CERTDOWNLOAD_LINK).click();
    }

    //------RENEW CERT------------

    public void renewPushCert() throws Exception {
        // Renewal reuses the signing request kept inside the data directory instead of running the
        // CSR script again.
        startCert();

        File myCSR = new File(data.getDataDir(), "CertificateSigningRequest.certSigningRequest");

        uploadDownloadCert(myCSR);

        //Open the downloaded certificate so it gets imported.
        File output = new File(data.getDataDir().getParentFile(), "aps_production.cer");
        waitForFile(output);

        // The fresh .cer is moved from the download folder into the data directory and opened
        // there so the OS imports it.
        Files.move(output, new File(data.getDataDir(), "aps_production.cer"));

        os.path.Pathutil.osOpen(new File(data.getDataDir(), "aps_production.cer"));

        Thread.sleep(2000);

        //Run the SikuliScript that exports the certificate as .p12
        SikuliRunner.run(
                os.path.Pathutil.expanduser("~/Desktop/ExportCertP12.sikuli") + " " +
                        "--args " + data.getId());

        waitForFile(os.path.Pathutil.expanduser("~/Desktop/Certificates.p12"));

        //Verify by loading it; it should list matching values
        verifyP12(data, os.path.Pathutil.expanduser("~/Desktop/Certificates.p12"));

        // The current Certificates.p12 is kept as Certificates-old.p12 before the verified export
        // from the Desktop takes its name.
        Files.move(new File(data.getDataDir(), "Certificates.p12"),
                new File(data.getDataDir(), "Certificates-old.p12"));

        Files.move(os.path.Pathutil.expanduser("~/Desktop/Certificates.p12"),
                new File(data.getDataDir(), "Certificates.p12"));
    }

    public void createProvisioningProfiles()
            throws Exception {
        beLoggedIn();

        // Creates the ad-hoc profile first, then the production one, each through its own full
        // wizard run.
        createProvisioningProfile(data, true);
        createProvisioningProfile(data, false);
    }

    private File createProvisioningProfile(DirData data, boolean adHoc) throws Exception {
        beLoggedIn();

        Thread.sleep(WAITTIME);
        browser.get(
                "https://developer.apple.com/account/ios/profile/profileCreate.action");

        // The name is a month-day prefix, a space, "AH " for ad-hoc, then the bundle ID. For
        // bundle com.example.app, ad-hoc gives "MMdd AH com.example.app" and the file
        // "MMdd_AH_comexampleapp.mobileprovision".
        DateFormat dateFormat = new SimpleDateFormat("MMdd ");
        String profileName = dateFormat.format(new Date());

        String bundleID = data.getId();

        String modesel = adHoc ? ".form input#type-adhoc" : ".form input#type-production";

        profileName += (adHoc ? "AH " + bundleID : bundleID
        );

        //Spaces become underscores, dots are dropped.
        String provisionOutputFile = profileName.replace(' ', '_').replace(".", "") +
                ".mobileprovision";

        //Mark the page red when the server reports an unexpected error
        ((JavascriptExecutor) browser).executeScript(
                "$( document ).ajaxComplete(function(evt, obj) { " +
                        "if(obj && obj.responseText && obj.responseText.indexOf('An unexpected " +
                        "error occurred. Please try again. ')>-1 ){ document.body.style" +
                        ".background = 'red'; } } )");
        //On page one.
        browser.get(
                "https://developer.apple.com/account/ios/profile/profileCreate.action");

        // The profile type chosen on page one decides whether the device page appears, which is
        // why the device step runs only when adHoc is true.
        q(modesel).click();

        q(".submit[role=button]").click();
        Thread.sleep(WAITTIME);

        //Expects the App ID to already exist with the proper bundle identifier
        selectorSelect(bundleID);

        Thread.sleep(WAITTIME);

        //Continue
        q(".submit[role=button]").click();
        Thread.sleep(WAITTIME);

        //Page three
        q("input[value=\"[TEAM_ID_PLACEHOLDER]\"]").click();

        Thread.sleep(WAITTIME);

        q(".submit[role=button]").click();
        Thread.sleep(WAITTIME);

        //page four
        if (adHoc) {
            //Select all devices
            q(".form .header .selectAll input").click();

            Thread.sleep(WAITTIME);

            q(".submit[role=button]").click();
            Thread.sleep(WAITTIME);

        }

        waitFor(PROVISIONINGPROFILENAMEINPUTSEL);
        q(PROVISIONINGPROFILENAMEINPUTSEL).sendKeys(profileName);

        Thread.sleep(WAITTIME);

        q(".submit[role=button]").click();

        Thread.sleep(WAITTIME);
        //Dismiss the dialog if one shows up
        try {
            // A confirmation dialog may or may not appear; both not-found exception types are
            // swallowed so its absence is not an error.
            q(".ui-dialog-content.ui-widget-content .bottom-buttons >.ok.button").click();

            Thread.sleep(300);
            q(".submit[role=button]").click();
        } catch (ElementNotFoundException e) {

        } catch (NoSuchElementException e) {

        }

        // If no download link appears, the code waits a minute and restarts the entire wizard by
        // recursion, returning that attempt's file.
        try {
            waitFor(PROFILE_DOWNLOADER_LINK);
        } catch (Exception e) {
            //Retry
            Thread.sleep(60000);
            return createProvisioningProfile(data, adHoc);
        }
        q(PROFILE_DOWNLOADER_LINK).click();

        //Should be downloading now
        Thread.sleep(WAITTIME);

        // Expects the browser to have saved the profile in the data directory's parent under the
        // computed name; the OS open installs it.
        File myProvisioning = new File(data.getDataDir().getParentFile(), provisionOutputFile);

        os.path.Pathutil.osOpen(myProvisioning);

        return myProvisioning;
    }

    /**
     * Matching is by substring of the option text, and every match sets the select's value. For
     * example, "com.example.app" also matches "com.example.app.extra", and the last match in list
     * order wins. The bundle ID is spliced into the script as a JavaScript string literal.
     */
    private void selectorSelect(String bundleID) throws Exception {
        boolean found = false;

        waitFor("[name=appIdId] option");

        found = (boolean) ((JavascriptExecutor) browser).executeScript(
                "success=false; jQuery('[name=appIdId] option').each(function(){ " +
                        "if (this" +
                        ".innerHTML.indexOf(\"" + bundleID + "\")>-1 ) " +
                        "{jQuery(this).parent().val(this.value); success=true;} " +
                        "}); return success;");

        if (!found) {
            throw new Exception("No selection for appid " + bundleID);
        }
    }

    /**
     * Opens the file as a PKCS#12 keystore and checks every alias. Expiry is tested first, then
     * each subject attribute is printed and a UID attribute must equal the app id. When a title is
     * set, the alias must equal it ignoring case; any failure throws.
     */
    public void verifyP12(DirData dirData, File p12file) throws Exception {
        KeyStore p12 = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(p12file)) {
            p12.load(in, "".toCharArray());
        }
        Enumeration<String> e = p12.aliases();
        while (e.hasMoreElements()) {
            String    alias      = e.nextElement();
            X509Certificate c          = (X509Certificate) p12.getCertificate(alias);
            Principal       subject    = c.getSubjectDN();
            //Commas inside a quoted value, as in O="Name, Inc.", don't separate attributes
            String[]        subjectArray = subject.toString().split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

            //Now validate
            if (c.getNotAfter().before(new Date())) {
                throw new Exception("Expired cert! ");
            } else {
                for (String attr : subjectArray) {
                    // Each attribute is split on "=", with parts[0] as the key and parts[1] as the
                    // value.
                    String[] parts = attr.trim().split("=");
                    String   key   = parts[0];
                    String   value = parts[1];
                    System.out.println(key + " - " + value);
                    if (key.equals("UID") && !value.equals(dirData.getId())) {
                        throw new Exception("Bad UID value " + value);
                    }
                }
                if (dirData.getTitle() != null) {
                    if (!alias.equalsIgnoreCase(dirData.getTitle())) {
                        throw new Exception("Bad common-name " + alias);
                    }
                }
            }
        }
    }

    /**
     * Ends the browser window opened by the constructor; no further portal calls can follow on
     * this instance.
     */
    public void close() {
        browser.close();
    }
}
