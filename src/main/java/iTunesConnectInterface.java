import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;

/**
 * Drives the iTunes Connect web pages through Selenium.
 */
public class iTunesConnectInterface extends SFSeleniumBase
{
	/** The selector for the login iframe at the start of the process */
	private static final String LOGINFRAMESEL = "#authFrame";
	/**
	 * Matches only loading errors that are currently shown.
	 */
	private static final String FAILED_SCREENSHOT_SEL = ".screenshotZone .loadingError:not(.ng-hide)";
	private static final String DESCRIPTIONTEXTAREA_SEL = "[ng-show=\"versionInfo.details.value[currentLoc].description.isEditable\"] textarea";
	private final String CREATE_APPWIN_NAMEINPUT = "input[ng-model=\"createAppDetails.newApp.name.value\"]";
	private final String EDIT_APPNAME_SEL = "[ng-model='appInfoDetails.localizedMetadata.value[currentLoc].name.value']";
	private final String NEWAPPSTART_BTN = "[ng-bind=\"l10n.interpolate('ITC.apps.manageyourapps.summary.newapp')\"] ";
	/**
	 * Scoped to the open modal so hidden copies of the field are not matched.
	 */
	private final String NEWVERSIONNUM_INPUT = ".ng-modal:not(.ng-hide) [ng-model=\"tempPageContent.newVersionNumber\"]";
	public static final String FIRSTIOSAPP_SIDEBAR = ".pane-layout-sidebar >.ng-scope ul >li:not(.ng-hide) a";
	private final String CREATE_APPWIN_CREATEBTN = "button.primary[ng-click=\"saveApp()\"]";
	private final String RELEASENOTES_SEL = "[ng-show=\"versionInfo.details.value[currentLoc].releaseNotes.isEditable\"] textarea";
	private final String RATING_MODAL_CLOSEBTN = "[ng-click=\"closeRatingModal(true)\"]";
	private final String SUPPORTURL = "http://www.vendor.example/category/church-websites.html";
	private final String STARTSUBMIT_BTN = "[ng-click=\"submitForReviewStart()\"]";
	private final String SUB_FOR_REVIEW_SEL = "[ng-class=\"{'in-progress':finalizeSubmitForReviewInProgress}\"]";
	private String PWD = "PASSWORD_PLACEHOLDER";

	public iTunesConnectInterface()
	{
		this(new FirefoxDriver(newFirefoxProfile()));
	}

	public iTunesConnectInterface(WebDriver existingdriver)
	{
		browser = existingdriver;
		browser.get("http://itunesconnect.apple.com/");
		try
		{
			// Fixed 10 s for the landing page and login frame to load.
			Thread.sleep(10000);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		// Need to log in
		try
		{
			logIn();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Assuming we are on login page: Log in to appleconnect
	 *
	 * @throws Exception
	 */

	private void logIn() throws Exception
	{
		WebElement elementuser;
		WebElement elementpass;
		// The login form lives inside the #authFrame iframe, so the driver must switch into it
		// before finding the fields.
		browser.switchTo().frame(q(LOGINFRAMESEL));
		waitFor("#appleId");
		elementuser = browser.findElement(By.id("appleId"));
		elementpass = browser.findElement(By.id("pwd"));
		elementuser.sendKeys("appdev@vendor.example");
		// The trailing newline submits the form.
		elementpass.sendKeys(PWD + '\n');
	}

	/**
	 * Try a dummy update of the name, return true if the save succeeded.
	 *
	 * @param name
	 * @return true if available
	 * @throws Exception
	 */
	public boolean isAvailableName(String name) throws Exception
	{
		reLoginIfNecessary();
		browser.get("https://itunesconnect.apple.com/WebObjects/iTunesConnect.woa/ra/ng/app/YOUR_APP_ID");
		waitFor(EDIT_APPNAME_SEL, true);
		q(EDIT_APPNAME_SEL).clear();
		q(EDIT_APPNAME_SEL).sendKeys(name);
		boolean available;
		// Any exception in this block, including one while restoring the fixed name, yields false.
		try
		{
			saveTopLevelChanges();
			available = true;
			reLoginIfNecessary();
			// Reset to original name.
			waitFor(EDIT_APPNAME_SEL);
			q(EDIT_APPNAME_SEL).clear();
			// The app at this id is expected to carry this name between checks.
			q(EDIT_APPNAME_SEL).sendKeys("Demo TEST app .");
			saveTopLevelChanges();
		}
		catch(Exception e)
		{
			available = false;
		}
		return available;
	}

	/**
	 * Save changes to the top-level app information page
	 *
	 * @throws Exception
	 */
	private void saveTopLevelChanges() throws Exception
	{
		q("[ng-click=\"saveAppInfoDetails()\"]").click();
		waitFor("[ng-click=\"saveAppInfoDetails()\"]:not(.in-progress)");
		try
		{
			q(".pagemessage.error:not(.ng-hide)");
			System.err.println("Error msg");
			// Same rule as saveChanges: only an error without "unresolved iOS" in its text is a
			// failure.
			if(q(".pagemessage.error:not(.ng-hide)").getText().indexOf("unresolved iOS") == -1)
			{
				throw new Exception("Error message on page.");
			}
		}
		catch(NoSuchElementException e)
		{
			// Great.  No error message.
		}
	}


	/**
	 * Check if logged in, and if not re-log in.
	 * @return true if we had to log back in again.
	 */
	private boolean reLoginIfNecessary()
	{
		boolean loggedin = false;
		try
		{
			Set<Cookie> cookies = browser.manage().getCookies();
			StringBuilder cookiestr=new StringBuilder();
			boolean first = true;
			for(Cookie c : cookies)
			{
				if(c.getDomain().indexOf("apple.com")>=0)
				{
					if(!first) cookiestr.append("; ");
					cookiestr.append(c.getName()+"="+c.getValue());
					first = false;
				}
				else System.out.println(c.getName());
			}
			URL myUrl;
			// Probe an authenticated endpoint with the browser's session cookies
			myUrl = new URL("https://itunesconnect.apple.com/WebObjects/iTunesConnect.woa/ra/apps/services/universalPurchaseServices");
			HttpURLConnection urlConn = (HttpURLConnection)myUrl.openConnection();
			urlConn.setConnectTimeout(60000);
			// Only cookies whose domain contains "apple.com" are sent, joined as "name=value;
			// name=value", so the probe carries the browser's session.
			urlConn.setRequestProperty("Cookie", cookiestr.toString());
			urlConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:37.0) Gecko/20100101 Firefox/37.0");
			urlConn.connect();
			int code = urlConn.getResponseCode();
			urlConn.disconnect();
			//200 OK is good
			if(code == 200)
			{
				loggedin = true;
			}
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			loggedin = false;
		}
		catch(UnhandledAlertException uae)
		{
			loggedin = false;
		}
		if(!loggedin)
		{
			System.err.println("Not-logged-in?" + browser.getCurrentUrl());
			try
			{
				Thread.sleep(30000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			try
			{
				logIn();
				System.err.println("Re-logged-in!");
			}
			catch(NoSuchElementException e)
			{
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Returns true whenever a re-login was attempted, even if logIn itself threw.
			return true;
		}
		return false;
	}

	/**
	 * Wait for upload of screenshot to finish
	 * @return true once the upload is done
	 * @throws Exception if the upload didn't complete in time
	 */
	public boolean waitForUploaded() throws Exception
	{
		int i = 0;
		// Polls every 500 ms up to 240 times, so an upload may take about 120 s before this
		// throws.
		while(i < 240)
		{
			try
			{
				// The tab group carries the disabled class while an upload is in progress; its
				// absence means done.
				q(".pilltabgroup.disabled");
				Thread.sleep(500);
				i++;
			}
			catch(NoSuchElementException e)
			{
				return true;
			}
		}
		throw new Exception("Upload didn't complete");
	}


	public void createNewApp(AppData data) throws Exception
	{
		String name = data.getTitle();
		String bundleID = data.getId();
		reLoginIfNecessary();
		// Go to app list page
		browser.get("https://itunesconnect.apple.com/WebObjects/iTunesConnect.woa/ra/ng/app");
		// Click New App
		waitFor(".left-side .new-button");
		q(".left-side .new-button").click();
		waitFor(NEWAPPSTART_BTN);
		q(NEWAPPSTART_BTN).click();
		// The announcement modal swallows the first New App click, so the sequence is repeated
		// after closing it.
		if(dismissAnnouncementDialog())
		{
			waitFor(".left-side .new-button");
			q(".left-side .new-button").click();
			waitFor(NEWAPPSTART_BTN);
			q(NEWAPPSTART_BTN).click();
		}
		// Did it click?
		waitFor("[show='modalcontent.showCreateNewAppModal'] [role=dialog] >.modal-dialog >.ng-scope:first-child:not(.loading)");
		waitFor(CREATE_APPWIN_NAMEINPUT);
		// Fill in dialog
		q(CREATE_APPWIN_NAMEINPUT).sendKeys(name);
		q("input[ng-model=\"createAppDetails.newApp.vendorId.value\"]").sendKeys(bundleID);
		// Option value 6 must read "English"; if the list changes, this mails a notice and aborts.
		WebElement sel = q("select[ng-model=\"createAppDetails.newApp.primaryLanguage.value\"] option[value=\"6\"]");
		if(sel.getText().equals("English"))
		{
			sel.click();
		}
		else
		{
			SendMailTLS.mail("What, no english option on iTunes-connect anymore?");
			throw new Exception("What, no English?");
		}
		try
		{
			q("select[ng-model=\"createAppDetails.newApp.bundleId.value\"] option[value=\"" + bundleID + "\"]").click();
		}
		catch(NoSuchElementException e)
		{
			// Bundle ID not listed yet, retry in a minute
			System.out.println("Trying again in a min.");
			//Cancel this dlg for now
			q("button[ng-click='modalcontent.showCreateNewAppModal = false']").click();
			// Waits a minute and starts the whole dialog again; there is no retry limit, so a
			// bundle ID that never appears loops forever.
			Thread.sleep(1000 * 60);
			createNewApp(data);
			return;
		}
		q("[ng-show=storePlatformIOS] a.checkboxstyle").click(); // iOS platform	
		// Click at "create"
		waitFor(CREATE_APPWIN_CREATEBTN);
		q(CREATE_APPWIN_CREATEBTN).click();
		// First check for and report possible error
		try
		{
			// Any error text after Create is reported as an existing app with this name.
			q(".pagemessage.error >[ng-repeat=\"error in errorText\"]");
			SendMailTLS.mail("Already an app on iTunes:" + name + "\n" + data.toString());
			throw new Exception("Already an app on iTunes: " + name);
		}
		catch(NoSuchElementException e)
		{
			// This is actually good: no error.
		}
		// Wait for loading to finish
		waitFor(FIRSTIOSAPP_SIDEBAR);
		// Fill in the first page
		fillInTopLevel(data);
		q(FIRSTIOSAPP_SIDEBAR).click();
		fillIn(data);
		// Make sure version is right
		q("input[ng-model=\"versionInfo.version.value\"]").clear();
		q("input[ng-model=\"versionInfo.version.value\"]").sendKeys(data.getShortVersion());
		// Make sure we "Manually release..."
		q("[text=\"Manually release this version\"] .radiostyle").click();
		saveChanges();
		// Now go to pricing
		q(".pane-layout-sidebar a[href$='/pricing']").click();
		waitFor("[itc-pop-up-menu='tierSelectionID']");
		// Pick the correct
		q("[itc-pop-up-menu='tierSelectionID']").click();
		WebElement freeoption = q("#tierSelectionID .popupmenuinner tr:first-child td");
		// The first row of the tier menu must read "Free"; otherwise pricing is not set and this
		// throws.
		if(freeoption.getText().trim().indexOf("Free") > -1)
		{
			freeoption.click();
		}
		else
		{
			throw new Exception("Where is free option?");
		}
		// Save pricing
		q("[ng-click='savePricingDetails()']").click();
		waitFor("[ng-click='savePricingDetails()']:not(.in-progress)");
		q(FIRSTIOSAPP_SIDEBAR).click();
	}

	/** Some new dialog comes up randomly;  Close it */
	private boolean dismissAnnouncementDialog()
	{
		try
		{
			// Close it
			q("[ng-click='closeContractAnnouncementsModal();']").click();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Starting on the main landing page, create a new version.
	 *
	 * @throws Exception
	 *
	 */
	public void startNewVersion(AppData app) throws Exception
	{
		String versionstring = app.getShortVersion();
		//Make sure we didn't already start on this one
		if(q(FIRSTIOSAPP_SIDEBAR).getText().trim().contains(app.getShortVersion()))
		{
			System.err.println("Already set at " + app.getShortVersion());
			// Just keep going
			q(FIRSTIOSAPP_SIDEBAR).click();
		}
		else
		{
			// Start new one!
			try
			{
				// Already been used - probably rejected
				q(".pagemessage.error:not(.ng-hide) a[href*='/resolutioncenter']");
				q("input[itc-field-orig-val='orignalVersionInfo.version.value']").clear();
				q("input[itc-field-orig-val='orignalVersionInfo.version.value']").sendKeys(versionstring);
			}
			catch(NoSuchElementException e)
			{
				// Try to make a "new version"
				waitFor("a.newVersion_link");
				try
				{
					q("a.newVersion_link").click();
					// (Just the one platform)
					q("[ng-click=\"openVersionModal(platform.platform)\"]:not(.ng-hide)").click();
					waitFor(NEWVERSIONNUM_INPUT);
					q(NEWVERSIONNUM_INPUT).sendKeys(versionstring);
					// Save new version
					q(".ng-modal:not(.ng-hide)[show=\"modalsDisplay.newVersion\"] .modal-buttons button.primary").click();
				}
				catch(ElementNotVisibleException err)
				{
					System.err.println("Not-visible exception in making new-version ");
				}
				catch(NoSuchElementException nfe)
				{
					// Appears there is already an edited version.  Just edit that version.
					//Make sure it's current - click sidebar:
					q(FIRSTIOSAPP_SIDEBAR).click();
					waitFor("#localizationSection");
					try
					{
						// Tries to pull an existing submission back so it becomes editable;
						// failure is ignored because there may be none.
						q("#devRejectID").click();
						waitFor("[ng-click='devRejectApp()']");
						q("[ng-click='devRejectApp()']").click();
					}
					catch(Exception e1)
					{
					}
					// Should have text!
					waitFor("input[itc-field-orig-val='orignalVersionInfo.version.value']");
					// And set it
					q("input[itc-field-orig-val='orignalVersionInfo.version.value']").clear();
					q("input[itc-field-orig-val='orignalVersionInfo.version.value']").sendKeys(versionstring);
				}
			}
			// Wait for it to update
			reLoginIfNecessary();
			waitFor(STARTSUBMIT_BTN);
		}
		// Each line is appended with "\n", so the notes always end with a newline.
		BufferedReader br = new BufferedReader(new FileReader(app.getWhatsNewiOS()));
		StringBuilder updateMsg = new StringBuilder();
		String line = br.readLine();
		while(line != null)
		{
			updateMsg.append(line);
			updateMsg.append("\n");
			line = br.readLine();
		}
		br.close();
		waitFor(RELEASENOTES_SEL);
		WebElement newversiontext = q(RELEASENOTES_SEL);
		try
		{
			newversiontext.clear();
			newversiontext.sendKeys(updateMsg);
		}
		catch(StaleElementReferenceException e)
		{
			// A stale textarea is looked up again after 5 s; a second failure because the field is
			// not visible is ignored.
			Thread.sleep(5 * 1000); //wait 5 s
			newversiontext = q(RELEASENOTES_SEL);
			try
			{
				newversiontext.clear();
				newversiontext.sendKeys(updateMsg);
			}
			catch(ElementNotVisibleException e1)
			{
			}
		}
		catch(ElementNotVisibleException e)
		{
			// A textarea that is not visible gets 10 s before one more try; a second failure is
			// ignored.
			Thread.sleep(5 * 2000); //wait 10 s
			newversiontext = q(RELEASENOTES_SEL);
			try
			{
				newversiontext.clear();
				newversiontext.sendKeys(updateMsg);
			}
			catch(ElementNotVisibleException e1)
			{
			}
		}
		// Fill in screenshots, description, etc.
		replaceData(app);
		// Make sure we "auto-release..."
		q("[text='Automatically release this version'] a").click();
		saveChanges();
	}

	/**
	 * Save changes to New Version page
	 *
	 * @throws Exception
	 */
	public void saveChanges() throws Exception
	{
		q("[ng-click=\"saveVersionDetails()\"]").click();
		waitFor("[ng-click=\"saveVersionDetails()\"]:not(.in-progress)");
		try
		{
			q(".pagemessage.error:not(.ng-hide)");
			System.err.println("Error msg");
			// Errors mentioning "unresolved iOS" are not treated as a failed save; any other page
			// error throws.
			if(q(".pagemessage.error:not(.ng-hide)").getText().indexOf("unresolved iOS") == -1)
			{
				throw new Exception("Error message on page.");
			}
			// Even this can fail: If you are waiting for work on edits to finish
			if(q(".pagemessage.error:not(.ng-hide)").getText().indexOf("temporarily unable to save") != -1)
			{
				Thread.sleep(1 * 1000 * 60);
				saveChanges();
			}
		}
		catch(NoSuchElementException e)
		{
			// Great.  No error message.
		}
	}

	/**
	 * Fill in the top-level info
	 *
	 * @param data
	 * @throws Exception
	 */
	public void fillInTopLevel(AppData data) throws Exception
	{
		waitFor("[ng-model=\"appInfoDetails.primaryCategory.value\"] option[value=\"9\"]");
		WebElement selcategory = q("[ng-model=\"appInfoDetails.primaryCategory.value\"] option[value=\"9\"]");
		// Option value 9 must read "Lifestyle"; otherwise the category is left unset and this
		// throws.
		if(selcategory.getText().trim().equals("Lifestyle"))
		{
			selcategory.click();
		}
		else
		{
			throw new Exception("What, no lifestyle app category?");
		}
		saveTopLevelChanges();
	}

	/** Given we are on the correct "new version", fill all the data in	
	 * @throws Exception	
	 * */
	public void fillIn(AppData data) throws Exception
	{
		File dir = data.getDataDir();
		setDescKeywords(dir);
		q("[ng-show=\"versionInfo.details.value[currentLoc].supportURL.isEditable\"] >input").clear();
		q("[ng-show=\"versionInfo.details.value[currentLoc].supportURL.isEditable\"] >input").sendKeys(" ");
		// Just filling in space to force delete it.
		//Fill in URL
		q("[ng-show=\"versionInfo.details.value[currentLoc].supportURL.isEditable\"] >input").clear();
		q("[ng-show=\"versionInfo.details.value[currentLoc].supportURL.isEditable\"] >input").sendKeys(SUPPORTURL);
		//Set Copyright
		q("[ng-show=\"versionInfo.copyright.isEditable\"] >input[type=text]").sendKeys("Example Vendor");
		//First name
		q("[ng-show=\"versionInfo.appReviewInfo.firstName.isEditable\"] >input[type=text]").sendKeys("Alex");
		//Last name
		q("[ng-show=\"versionInfo.appReviewInfo.lastName.isEditable\"] >input[type=text]").sendKeys("Sample");
		//Phone number
		q("[ng-show=\"versionInfo.appReviewInfo.phoneNumber.isEditable\"] >input[type=text]").sendKeys("555-555-0100");
		//E-mail
		q("input[ng-required=\"versionInfo.appReviewInfo.emailAddress.isRequired\"]").sendKeys("appdev@vendor.example");
		//Open up ratings modal
		q("a[ng-show=\"versionInfo.ratings.isEditable\"]").click();
		// All the "No", "None" options:
		for(WebElement el : browser.findElements(By.cssSelector("[radio-value=\"ITC.apps.ratings.level.NONE\"] a")))
		{
			el.click();
		}
		for(WebElement el : browser.findElements(By.cssSelector("[radio-value=\"ITC.apps.ratings.level.NO\"] a")))
		{
			el.click();
		}
		//Save
		q(RATING_MODAL_CLOSEBTN).click();
		saveChanges();
		// Screenshots are skipped for binary-only apps; the icon is always uploaded.
		if(!data.isBinOnly()) uploadScreenshots(dir);
		uploadAppIcon(dir);
		saveChanges();
	}

	/** Given what should be an existing, upcoming version, replace desc, screenshots, etc. */
	public void replaceData(AppData data) throws Exception
	{
		File dir = data.getDataDir();
		// existing. Update all.
		setDescKeywords(dir);
		uploadScreenshots(dir);
		// If there is an icon already, delete it:
		((JavascriptExecutor) browser).executeScript(" jQuery('.appversionicon .deleteButton').removeClass('ng-hide') ");
		for(WebElement el : qAll(".appversionicon .deleteButton"))
		{
			try
			{
				el.click();
			}
			catch(ElementNotVisibleException err)
			{
				System.out.println("A Delbtn not visible - app icon not uploaded?");
			}
		}
		// And upload
		uploadAppIcon(dir);
		// In case didn't fill out url already:
		WebElement newversionurl = q("[ng-show=\"versionInfo.details.value[currentLoc].supportURL.isEditable\"] >input");
		newversionurl.clear();
		newversionurl.sendKeys(SUPPORTURL);
		saveChanges();
	}

	private void uploadAppIcon(File dir) throws Exception
	{
		// Make the hidden file input reachable
		((JavascriptExecutor) browser).executeScript(" jQuery('[ng-show=\"versionInfo.largeAppIcon.isEditable\"] input[type=file]').css('left','0').show() ");
		Thread.sleep(1000);
		try
		{
			q("[url=\"tempPageContent.appIconDisplayUrl\"] input[type=file]").sendKeys(new File(dir, "images/storeicon-1024x1024.png").getAbsolutePath());
			//  Just in case: check for error here:
			try
			{
				// An invalid icon zone is handled by waiting 30 s and throwing, which reuses the
				// save-reload-retry path below.
				q(".inputWrapper.iconDrop:not(.ng-hide) >.appversionicon.zone.invalid");
				Thread.sleep(1 * 1000 * 30);
				//Just force reload
				throw new ElementNotVisibleException("");
			}
			catch(NoSuchElementException e)
			{
				// Was fine.
			}
		}
		catch(ElementNotVisibleException e)
		{
			// Save, reload the page and retry
			saveChanges();
			browser.get(browser.getCurrentUrl());
			waitFor("textarea");
			System.err.println("Appupload messed up, reloading.");
			//Retry
			uploadAppIcon(dir);
			return;
		}
		// Wait for disappear of spin cover
		waitFor("[ng-show=\"fileInProgress\"].ng-hide");
	}

	/**
	 * Get the description and keywords to use, and set on iTunesConnect
	 *
	 * @param dir
	 * @throws IOException
	 */
	private void setDescKeywords(File dir) throws IOException
	{
		String description = getFile(dir, "description.txt");
		try
		{
			waitFor(DESCRIPTIONTEXTAREA_SEL);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		WebElement descEl = q(DESCRIPTIONTEXTAREA_SEL);
		try
		{
			descEl.clear();
			descEl.sendKeys(description);
		}
		catch(StaleElementReferenceException serf)
		{
			// Re-get it
			descEl = q(DESCRIPTIONTEXTAREA_SEL);
			descEl.clear();
			descEl.sendKeys(description);
		}
		catch(ElementNotVisibleException enve)
		{
			// Wait, try again
			try
			{
				Thread.sleep(10000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			try
			{
				waitFor(DESCRIPTIONTEXTAREA_SEL, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			descEl = q(DESCRIPTIONTEXTAREA_SEL);
			descEl.clear();
			descEl.sendKeys(description);
		}
		String keywords = getFile(dir, "keywords.txt");
		try
		{
			WebElement keywordsEl = q("[ng-show=\"versionInfo.details.value[currentLoc].keywords.isEditable\"] >input");
			keywordsEl.clear();
			keywordsEl.sendKeys(keywords);
		}
		catch(ElementNotVisibleException e)
		{
			// Only shows for new versions: Existing better be okay.
		}
	}

	/**
	 * Go through screenshots for each device tab, reloading the page and retrying on failures.
	 *
	 * @throws Exception
	 */
	public void uploadScreenshots(File dir) throws Exception
	{
		boolean uploadErr = false;
		ArrayList<String> screenshotnums = screenShotsToUse();
		// First iPhone screenshots
		String url = browser.getCurrentUrl();
		boolean success = false;
		// Each tab loops until no screenshot shows a loading error; missing image files are
		// skipped by uploadIfExists, so a tab with no files counts as success.
		while(!success)
		{
			clearCurrentScreenshotsSection();
			try
			{
				for(String num : screenshotnums)
				{
					uploadIfExists(new File(dir, "images/phonescreen-" + num + ".png"));
					waitForUploaded();
				}
				if(qAll(FAILED_SCREENSHOT_SEL).size() < 1)
				{
					success = true;
				}
				else
				{
					// Sometimes fail when I can't see it load.  Try again.
					Thread.sleep(1 * 1000 * 60);
					forceReloadSubmissionPage(url);
				}
			}
			catch(Exception e)
			{
				// Force reload
				forceReloadSubmissionPage(url);
			}
		}
		// Saves after each tab so a later reload does not lose completed uploads.
		saveChanges();
		// Now iPad.  Switch to iPad tab
		success = false;
		while(!success)
		{
			waitFor(".pilltabgroup li[role=menuitem][value=ipad]");
			q(".pilltabgroup li[role=menuitem][value=ipad]").click();
			// Other pills: iphone4, iphone35
			Thread.sleep(1000);
			clearCurrentScreenshotsSection();
			Thread.sleep(300);
			// Fill in.
			try
			{
				for(String num : screenshotnums)
				{
					uploadIfExists(new File(dir, "images/tabletscreen-" + num + ".png"));
					waitForUploaded();
				}
				if(qAll(FAILED_SCREENSHOT_SEL).size() < 1)
				{
					success = true;
				}
				else
				{
					// Sometimes fail when I can't see it load.  Try again.
					Thread.sleep(1 * 1000 * 60);
					forceReloadSubmissionPage(url);
				}
			}
			catch(Exception e)
			{
				// Force reload
				forceReloadSubmissionPage(url);
			}
		}
		saveChanges();
		// iPhone4 tab
		success = false;
		while(!success)
		{
			waitFor(".pilltabgroup li[role=menuitem][value=iphone4]");
			q(".pilltabgroup li[role=menuitem][value=iphone4]").click();
			Thread.sleep(1000);
			clearCurrentScreenshotsSection();
			try
			{
				for(String num : screenshotnums)
				{
					uploadIfExists(new File(dir, "images/phonescreen4-" + num + ".png"));
					waitForUploaded();
				}
				if(qAll(FAILED_SCREENSHOT_SEL).size() < 1)
				{
					saveChanges();
					success = true;
				}
				else
				{
					// Sometimes fail when I can't see it load.  Try again.
					Thread.sleep(1 * 1000 * 60);
					forceReloadSubmissionPage(url);
				}
			}
			catch(Exception e)
			{
				// Force reload
				forceReloadSubmissionPage(url);
			}
		}
		// iPhone35 tab
		success = false;
		while(!success)
		{
			waitFor(".pilltabgroup li[role=menuitem][value=iphone35]");
			q(".pilltabgroup li[role=menuitem][value=iphone35]").click();
			Thread.sleep(1000);
			// Already has screenshots here: leave them
			if(browser.findElements(By.className("imageHolder")).size() > 1)
			{
				success = true;
				continue;
			}
			clearCurrentScreenshotsSection();
			try
			{
				for(String num : screenshotnums)
				{
					uploadIfExists(new File(dir, "images/phonescreen35-" + num + ".png"));
				}
				// Unlike the other tabs, this waits once after all files are queued rather than
				// after each file.
				waitForUploaded();
				if(qAll(FAILED_SCREENSHOT_SEL).size() < 1)
				{
					success = true;
				}
				else
				{
					// Upload failed: flag it for an e-mail and retry.
					uploadErr = true;
					forceReloadSubmissionPage(url);
					// Then try with the fallback image
					uploadIfExists(new File(dir, "images/launch-640x960.png"));
				}
			}
			catch(Exception e)
			{
				// Force reload
				forceReloadSubmissionPage(url);
			}
			// Mails a notice when an upload on this tab has failed.
			if(uploadErr)SendMailTLS.mail("Check Images Please", "Looks like this page may be having upload difficulty:\n" + browser.getCurrentUrl());
		}
	}


	/**
	 * Reload the page and wait til it has settled.
	 */
	private void forceReloadSubmissionPage(String url)
	{
		// Force reload
		if(url == null) url = browser.getCurrentUrl();
		System.err.println("Have to refresh on " + url);
		((JavascriptExecutor) browser).executeScript(" jQuery(window).off('beforeunload') ");
		reLoginIfNecessary();
		browser.get(url);
		try
		{
			waitFor(FIRSTIOSAPP_SIDEBAR);
			q(FIRSTIOSAPP_SIDEBAR).click();
		}
		catch(Exception e)
		{
			// Try again.
			e.printStackTrace();
			// Retries with no limit until the sidebar appears after reload.
			forceReloadSubmissionPage(url);
		}
	}

	/**
	 * Publish the specified build.
	 *
	 * @param build
	 * @throws Exception
	 */
	public void publishBuild(String build) throws Exception
	{
		WebElement el;
		//Wait for the build to exist, either showing up fresh here or in "processing" state.
		Thread.sleep(4000);
		long start = System.currentTimeMillis();
		boolean showing = false;
		while(!showing)
		{
			q(FIRSTIOSAPP_SIDEBAR).click();
			// Currently it will already be set b4 and needs to be nullified.
			try
			{
				// A build chosen earlier is removed first so the new one can be picked.
				q("a[ng-click=\"removeBuild()\"]").click();
			}
			catch(NoSuchElementException e)
			{
			}
			catch(ElementNotVisibleException e)
			{
			}
			//Check whether it's done yet
			try
			{
				q("[ng-click=\"showBuildPicker()\"]").click();
				showing = true;
				long duration = System.currentTimeMillis() - start;
				System.out.println("To show up took " + String.valueOf(duration / 1000) + " seconds.");
				//If it's here but not clickable
				try
				{
					browser.findElement(By.xpath("//td[contains(..,'" + build + "')]//a[@class='radiostyle disabled']"));
					//Is there one matching disabled one?
					showing = false;
					throw new Exception("disabled-processing");
				}
				catch(NoSuchElementException e)
				{
				}
			}
			catch(Exception e)
			{
				// Wait a while.
				Thread.sleep((long) (1000 * 15 + Math.random() * 60 * 1000)); // 15s to 75s
				//Also hit refresh b/c this was getting stuck quite a bit.
				browser.get(browser.getCurrentUrl());
				q(FIRSTIOSAPP_SIDEBAR).click();
				waitFor("textarea");
			} //end catch
		} // end while !showing.  Build exists!
		showing = false;
		while(!showing)
		{
			try
			{
				q("[ng-click=\"showBuildPicker()\"]").click();
				Thread.sleep(1500);
				// Has to pick the clickable one: a[class contains radiostyle]
				el = browser.findElement(By.xpath("//td[contains(..,'" + build + "')]//a[contains(@class,'radiostyle')]"));
				el.click();
				showing = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("Waiting for build");
				// On failure the picker is closed and reopened after 9 s, with no retry limit.
				Thread.sleep(1000 * 9);
				// Cancel out
				q(".modal-dialog [ng-click=\"closeBuildModal(false)\"]").click();
			} //end catch
		} // end while !showing
		// Confirm build selection
		q("[show=\"modalsDisplay.buildsModal\"] button.primary").click();
		// Now, save.
		saveChanges();
		// Now submit for review.
		Thread.sleep(2000);
		waitFor(STARTSUBMIT_BTN);
		q(STARTSUBMIT_BTN).click();
		waitFor("[name=\"submitforreview\"] [radio-value=false] a");
		waitFor(SUB_FOR_REVIEW_SEL);
		Thread.sleep(3000);
		// Answer "No" to all the questions
		List<WebElement> nos = browser.findElements(By.cssSelector("[name=\"submitforreview\"] [radio-value=false] a"));
		for(WebElement no : nos)
		{
			try
			{
				no.click();
			}
			catch(ElementNotVisibleException e)
			{
				//Should hit the one that's up
			}
		}
		waitFor(SUB_FOR_REVIEW_SEL);
		q(SUB_FOR_REVIEW_SEL).click();
		// Wait a bit to see if it has errored.
		Thread.sleep(2000);
		// Lastly, check to see if it errored
		try
		{
			// If an error shows after submitting, the submit is clicked once more after two
			// minutes; any exception here is ignored.
			q("[ng-show=\"tempPageContent.submittingForReview\"] [name=submitforreview] .pagemessage.error:not(.ng-hide)");
			// Uh-oh, got an error
			System.out.println("Waiting a couple min. before trying submit again.");
			Thread.sleep(1 * 1000 * 60 * 2); // 2 Min.
			q(SUB_FOR_REVIEW_SEL).click();
		}
		catch(Exception e)
		{
			// Probably okay.
		}
		return;
	}

	private void clearCurrentScreenshotsSection() throws Exception
	{
		// Delete-all is only clicked when images exist, and only once it is no longer disabled.
		if(browser.findElements(By.className("imageHolder")).size() > 0)
		{
			waitFor("[ng-click=\"deleteAllMedia($event, false)\"]:not(.disabled)");
			q("[ng-click=\"deleteAllMedia($event, false)\"]").click();
		}
	}

	private void uploadIfExists(File path) throws InterruptedException, InvalidElementStateException
	{
		// Missing paths and directories are silently skipped.
		if(path.exists() && path.isFile())
		{
			WebElement fileselect = q("input#mainDropTrayFileSelect");
			fileselect.sendKeys(path.getAbsolutePath());
			Thread.sleep(300);
		}
	}


	public void findApp(String id) throws Exception
	{
		reLoginIfNecessary();
		browser.get("https://itunesconnect.apple.com/WebObjects/iTunesConnect.woa/ra/ng/app");
		// A session that expired during the first load leaves the login page up, so the list is
		// loaded again after re-login.
		if(reLoginIfNecessary())
		{
			browser.get("https://itunesconnect.apple.com/WebObjects/iTunesConnect.woa/ra/ng/app");
		}
		waitFor("li.app");
		q("input.search-input").clear();
		q("input.search-input").sendKeys(id + '\n');
		// Fixed pause for the search results to render before counting them.
		Thread.sleep(3000);
		int found = browser.findElements(By.cssSelector("#searchTextResults li.app")).size();
		// The search must match exactly one app; zero or several results throw.
		if(1 == found)
		{
			q("#searchTextResults li.app .app-icon a").click();
			waitFor("textarea");
			waitFor(".sectioncontentwrapper");
		}
		else
		{
			throw new Exception("No app? '" + id + "'");
		}
	}
}
