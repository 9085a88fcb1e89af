import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;

/**
 * Drives the Google Play console web pages through Selenium.
 */
public class GoogleConnectInterface extends SFSeleniumBase
{
	private static final String CONSOLE_URL = "https://play.google.com/apps/publish/";
	private static final String USER = "appdev@vendor.example";
	private String PWD = "PASSWORD_PLACEHOLDER";
	private static final String SIGNIN_EMAIL_SEL = "input#identifierId";
	private static final String SIGNIN_PASSWORD_SEL = "input[type=password][name=password]";
	private static final String SEARCH_SEL = "input#app-search";
	private static final String SEARCH_RESULTS_SEL = "#search-results";
	private static final String SEARCH_RESULT_APP_SEL = "#search-results li.app a";
	private static final String CREATE_APP_BTN = "button#create-app";
	private static final String NEWAPP_LANGUAGE_SEL = "select[name=language] option[value='en-US']";
	private static final String NEWAPP_TITLE_SEL = "input[name=title]";
	private static final String NEWAPP_CREATE_BTN = "button#create";
	private static final String PRICING_NAV = "a.nav-pricing";
	private static final String RELEASES_NAV = "a.nav-releases";
	private static final String LISTING_NAV = "a.nav-listing";
	private static final String ADS_NO_SEL = "input[name=containsAds][value=no]";
	private static final String PRICE_FREE_SEL = "input[name=price][value=free]";
	private static final String NEW_RELEASE_BTN = "a#new-production-release";
	private static final String APK_UPLOAD_SEL = "input[type=file][name=apk]";
	private static final String RELEASE_NOTES_SEL = "textarea[name=releaseNotes]";
	private static final String LISTING_TITLE_SEL = "input[name=listingTitle]";
	private static final String LISTING_DESCRIPTION_SEL = "textarea[name=fullDescription]";
	private static final String PHONE_SCREENSHOTS_SEL = "input[type=file][name=phoneScreenshots]";
	private static final String TABLET_SCREENSHOTS_SEL = "input[type=file][name=tabletScreenshots]";
	private static final String HIRES_ICON_SEL = "input[type=file][name=hiResIcon]";
	private static final String SAVE_BTN = "button#save";
	private static final String SAVED_SEL = ".pagemessage.saved";
	private static final String REVIEW_BTN = "button#review-release";
	private static final String ROLLOUT_BTN = "button#start-rollout";
	private static final String ROLLOUT_DONE_SEL = ".pagemessage.rollout-started";

	/**
	 * Set from the folder's BINARYONLY flag by replacePublishedApk; AppsRunner then skips
	 * replaceData.
	 */
	public boolean binaryOnly = false;

	public GoogleConnectInterface() throws Exception
	{
		this(new FirefoxDriver(newFirefoxProfile()));
	}

	public GoogleConnectInterface(WebDriver existingdriver) throws Exception
	{
		browser = existingdriver;
		// The console sends a browser that is not signed in to the Google sign-in page.
		browser.get(CONSOLE_URL);
		waitFor(SIGNIN_EMAIL_SEL);
		q(SIGNIN_EMAIL_SEL).sendKeys(USER);
		q(SIGNIN_PASSWORD_SEL).sendKeys(PWD + '\n');
		waitFor(SEARCH_SEL);
	}

	/**
	 * Searches the console's app list; exactly one result is opened, zero or several throw.
	 */
	public void findApp(String packageName) throws Exception
	{
		browser.get(CONSOLE_URL);
		waitFor(SEARCH_SEL);
		q(SEARCH_SEL).clear();
		q(SEARCH_SEL).sendKeys(packageName + '\n');
		waitFor(SEARCH_RESULTS_SEL);
		List<WebElement> found = qAll(SEARCH_RESULT_APP_SEL);
		if(found.size() == 1)
		{
			found.get(0).click();
			waitFor(PRICING_NAV);
		}
		else
		{
			throw new Exception("No app? '" + packageName + "'");
		}
	}

	/** Answers the "contains ads" question No and saves. */
	public void makeAdsSelection(AppData data) throws Exception
	{
		q(PRICING_NAV).click();
		waitFor(ADS_NO_SEL);
		q(ADS_NO_SEL).click();
		save();
	}

	/** A new production release with the folder's APK and release notes, saved. */
	public void replacePublishedApk(AppData data) throws Exception
	{
		binaryOnly = data.isBinaryOnly();
		q(RELEASES_NAV).click();
		waitFor(NEW_RELEASE_BTN);
		q(NEW_RELEASE_BTN).click();
		waitFor(APK_UPLOAD_SEL);
		q(APK_UPLOAD_SEL).sendKeys(data.getApkFile().getAbsolutePath());
		q(RELEASE_NOTES_SEL).clear();
		q(RELEASE_NOTES_SEL).sendKeys(getFile(data.getWhatsNewFile()));
		save();
	}

	/** Replaces the store listing: title, description, screenshots and hi-res icon, saved. */
	public void replaceData(AppData data) throws Exception
	{
		File dir = data.getDataDir();
		q(LISTING_NAV).click();
		waitFor(LISTING_TITLE_SEL);
		q(LISTING_TITLE_SEL).clear();
		q(LISTING_TITLE_SEL).sendKeys(data.getTitle());
		q(LISTING_DESCRIPTION_SEL).clear();
		q(LISTING_DESCRIPTION_SEL).sendKeys(getFile(dir, "description.txt"));
		uploadScreenshots(PHONE_SCREENSHOTS_SEL, dir, "images/phonescreen-");
		uploadScreenshots(TABLET_SCREENSHOTS_SEL, dir, "images/tabletscreen-");
		q(HIRES_ICON_SEL).sendKeys(new File(dir, "images/storeicon-1024x1024.png").getAbsolutePath());
		save();
	}

	/** Reviews the saved release and starts the rollout, waiting for the console's confirmation. */
	public void finalPublish() throws Exception
	{
		q(RELEASES_NAV).click();
		waitFor(REVIEW_BTN);
		q(REVIEW_BTN).click();
		waitFor(ROLLOUT_BTN);
		q(ROLLOUT_BTN).click();
		waitFor(ROLLOUT_DONE_SEL);
	}

	/** Creates the app in English with its title, fills it in, prices it Free and publishes it. */
	public void addApp(AppData data) throws Exception
	{
		browser.get(CONSOLE_URL);
		waitFor(CREATE_APP_BTN);
		q(CREATE_APP_BTN).click();
		waitFor(NEWAPP_TITLE_SEL);
		q(NEWAPP_LANGUAGE_SEL).click();
		q(NEWAPP_TITLE_SEL).sendKeys(data.getTitle());
		q(NEWAPP_CREATE_BTN).click();
		waitFor(LISTING_NAV);
		replaceData(data);
		makeAdsSelection(data);
		q(PRICE_FREE_SEL).click();
		save();
		replacePublishedApk(data);
		finalPublish();
	}

	/** Missing screenshot files are skipped; the rest go into the one input together. */
	private void uploadScreenshots(String inputSel, File dir, String prefix)
	{
		ArrayList<String> paths = new ArrayList<String>();
		for(String num : screenShotsToUse())
		{
			File shot = new File(dir, prefix + num + ".png");
			if(shot.isFile())
			{
				paths.add(shot.getAbsolutePath());
			}
		}
		if(!paths.isEmpty())
		{
			q(inputSel).sendKeys(String.join("\n", paths));
		}
	}

	private void save() throws Exception
	{
		q(SAVE_BTN).click();
		waitFor(SAVED_SEL);
	}
}
