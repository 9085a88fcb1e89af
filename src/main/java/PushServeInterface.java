/*
 * Drives a push-notification web admin through a Selenium WebDriver supplied by the caller, using
 * the helper queries of SFSeleniumBase. pushserveLogin fills and submits the login form once per
 * instance and remembers that in pushserveLoggedIn. setupPush searches for an app by its ID, logs
 * in again once if the results table does not appear, requires exactly one match, then overwrites
 * the Android name, ID and API-key fields and saves. addIOSApp posts a new Apple app with the
 * Certificates.p12 file, and in MainUI it is called right after pushserveLogin.
 */
import java.io.File;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class PushServeInterface extends SFSeleniumBase {
	public final String PUSHSERVE_URL = "https://push-server.example/users/login";
	public final String PUSHSERVE_USER = "builder@push-server.example";
	public final String PUSHSERVE_PASS = "PUSHSERVE_PASSWORD";
	public final String PUSHSERVE_MANAGE_URL = "https://push-server.example/apps/manage-apps";
	
	/**
	 * The XPath selectors use contains() on attributes, so any element whose type, name or id
	 * merely contains the substring also matches.
	 */
	public final String PUSH_LOGIN_SELECTOR = "//input[contains(@type,'text') and contains(@name,'email')]";
	public final String PUSH_PASSWORD_SELECTOR = "//input[contains(@type,'password') and contains(@name,'password')]";
	public final String PUSH_LOGIN_BTN_SELECTOR = "//button[contains(text(),'Sign In')]";
	public final String PUSH_TABLE_HEADER_SELECTOR = "//th[contains(text(),'Apple App Name')]";
	/**
	 * This is a CSS selector, not XPath, used with qAll. It matches links whose href starts with
	 * the edit-app prefix, one per search result.
	 */
	public final String PUSH_SEARCH_RESULT_SELECTOR = "a[href^='https://push-server.example/apps/edit-app/']";
	public final String PUSH_APP_NAME_SELECTOR = "//input[contains(@type,'text') and contains(@id,'android_app_name')]";
	public final String PUSH_BUNDLE_ID_SELECTOR = "//input[contains(@type,'text') and contains(@id,'android_app_id')]";
	public final String PUSH_API_KEY_SELECTOR = "//input[contains(@type,'text') and contains(@id,'gcm_api_key')]";
	public final String PUSH_SAVE_BTN_SELECTOR = "//button[contains(@type,'submit') and contains(text(),'Save')]";
	public final String PUSH_SUCCESS_SELECTOR = "//div[contains(@class,'alert-success')]";

	/**
	 * The flag is set only after the login form is submitted without an exception; setupPush
	 * clears it to force a fresh login.
	 */
	private boolean pushserveLoggedIn;

	/**
	 * No new browser is opened here; the caller's driver and its session are reused, so closing it
	 * is left to the caller.
	 */
	public PushServeInterface (WebDriver existingdriver){
		browser = existingdriver;
		pushserveLoggedIn=false;
	}
	
	/**
	 * The flag is set once the Sign In click succeeds, without checking the resulting page, so a
	 * rejected login only shows up later, such as in setupPush's table wait.
	 */
	public void pushserveLogin() throws Exception{
		if (pushserveLoggedIn){return;}
		browser.get(PUSHSERVE_URL);
        
		waitForXpath(PUSH_LOGIN_SELECTOR);
		try{
		WebElement loginInput = qXpath(PUSH_LOGIN_SELECTOR);
		WebElement passwordInput = qXpath(PUSH_PASSWORD_SELECTOR);
		WebElement submitBtn = qXpath(PUSH_LOGIN_BTN_SELECTOR);
		
		loginInput.click();
		loginInput.sendKeys(PUSHSERVE_USER);
		
		passwordInput.click();
		passwordInput.sendKeys(PUSHSERVE_PASS);
		
		submitBtn.click();
		} catch(Exception e) {
			// Any failure locating or typing into the form is printed and replaced by a generic
			// exception.
			e.printStackTrace();
			throw new Exception("Could not login to pushserve");
		}
		pushserveLoggedIn = true;
    }
	
	public void setupPush(AppData data, String GCMKEY) throws Exception{
 
		String bundleId = data.getId();
		
        browser.get(PUSHSERVE_MANAGE_URL + "?q="+bundleId);
        // If the table is missing after 15 seconds, the session is treated as lost. It logs in
        // again and retries once; a table still missing then means the login failed.
        boolean found = waitForXpath(PUSH_TABLE_HEADER_SELECTOR, 15); 
        if (!found){
        	pushserveLoggedIn = false;
        	pushserveLogin();
        	browser.get(PUSHSERVE_MANAGE_URL + "?q="+bundleId);
        	if (!waitForXpath(PUSH_TABLE_HEADER_SELECTOR, 15)){
        		throw new Exception("Could not login to pushserve");
        	}
        }
        
        try{
        List<WebElement> searchResults = qAll(PUSH_SEARCH_RESULT_SELECTOR);
        // Zero or several matches both throw, but the catch below replaces that message with
        // "Could not find any search results" even when the count was greater than one.
        if (searchResults.size()!=1){
        	throw new Exception("I got the wrong number of search results: " + searchResults.size());
        }
        searchResults.get(0).click();
        } catch (Exception e){
        	e.printStackTrace();
        	throw new Exception("Could not find any search results"); 
        }
         

                
        
        waitForXpath(PUSH_APP_NAME_SELECTOR);
        
        try{
        WebElement nameInput = qXpath(PUSH_APP_NAME_SELECTOR);
        WebElement idInput = qXpath(PUSH_BUNDLE_ID_SELECTOR);
        WebElement apiInput = qXpath(PUSH_API_KEY_SELECTOR);
        WebElement saveBtn = qXpath(PUSH_SAVE_BTN_SELECTOR);
        
        // Each field is cleared first so the new value replaces what is stored rather than being
        // appended to it.
        nameInput.clear();
        nameInput.sendKeys(data.getTitle());
        
        idInput.clear();
        idInput.sendKeys(data.getAndroID());
        
        apiInput.clear();
        apiInput.sendKeys(GCMKEY);
        
        saveBtn.click();

        } catch (Exception e){
        	e.printStackTrace();
        	throw new Exception ("Could not save complete Android pushserve actions");
        }
        
        waitForXpath(PUSH_SUCCESS_SELECTOR);
      
 	}

    public void addIOSApp(AppData data) throws Exception {
        // The certificate is looked up in the parent of the app's data directory, and its absence
        // fails the call before the browser is touched.
        File pk12 = new File(data.getDataDir().getParentFile(), "Certificates.p12");
        if (! pk12.exists()){
            throw new Exception("Certificates.p12 not created yet");
        }
        
        browser.get("https://push-server.example/apps/new-app");
        q("#apple_app_name").sendKeys(data.getTitle());
        q("#apple_app_id").sendKeys(data.getId());
        // This picks the option whose value is APNS inside the platform select.
        q("#apple_apns_platform >[value=\"APNS\"]").click(); // Transmission type
        // Sending a path to a file input makes the driver upload that file instead of typing text.
        q("[for=\"apns_cert\"] ~.fileupload input[type=file]").sendKeys(pk12.getAbsolutePath()); // Certificate
        q("form[action*='/apps/update-app'] [type=submit]").click(); // Submit
        waitFor("div.alert.alert-success");
    }
}
