/*
 * Wraps a Selenium WebDriver with short lookup helpers by CSS or XPath, polling waits, page
 * scrolling and UTF-8 file reading. The public browser field must be set by the caller before any
 * instance method runs, since every lookup goes through it. The single-element lookups print and
 * rethrow a missing-element error, and the wait methods catch that error to retry on a fixed
 * schedule until they find the element or give up. The static helpers build a Firefox profile and
 * read files without needing a browser.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxProfile;

public class SFSeleniumBase {

	/**
	 * Left null by the constructor, so it must be assigned before any lookup or the lookup throws
	 * NullPointerException.
	 */
	public WebDriver browser;
	public SFSeleniumBase(){
	}
	public static FirefoxProfile newFirefoxProfile(){
		FirefoxProfile profile = new FirefoxProfile();
		//allow long-running scripts
		profile.setPreference("dom.max_script_run_time", 700);
		profile.setPreference("dom.max_chrome_script_run_time", 700);
		// Also turns on the browser chrome developer tools and the Do Not Track request header.
		profile.setPreference("devtools.chrome.enabled", true);
		profile.setPreference("privacy.donottrackheader.enabled", true);
		return profile;
	}
	public WebElement q(String cssquery){

		try{
			// A miss is printed and then rethrown unchanged, so the wait methods below can catch
			// it and retry; each failed retry prints again.
			return this.browser.findElement(By.cssSelector(cssquery));
		}catch(NoSuchElementException e){
			System.out.println(e.toString());
			throw e;
		}
	}
	
	public WebElement qXpath(String xpathQuery){
		try{
			return this.browser.findElement(By.xpath(xpathQuery));
		}catch(NoSuchElementException e){
			System.out.println(e.toString());
			throw e;
		}
	}
	
	public List<WebElement> qAllXpath(String xpathQuery){
		try{
			return this.browser.findElements(By.xpath(xpathQuery));
		}catch(NoSuchElementException e){
			System.out.println(e.toString());
			throw e;
		}
	}
	public List<WebElement> qAll(String cssquery){
		try{
			return this.browser.findElements(By.cssSelector(cssquery));
		}catch(NoSuchElementException e){
			System.out.println(e.toString());
			throw e;
		}
	}
	public WebElement qLast(String cssquery){
		List<WebElement> elements = this.browser.findElements(By.cssSelector(cssquery));
		// An empty match list makes get throw IndexOutOfBoundsException rather than
		// NoSuchElementException, so the wait methods would not retry it.
		return elements.get(elements.size() - 1);
	}
	public WebElement qXpathLast(String xpathQuery){
		List<WebElement> elements = this.browser.findElements(By.xpath(xpathQuery));
		return elements.get(elements.size() - 1);
	}
	public WebElement qFirst(String cssquery){
		List<WebElement> elements = this.browser.findElements(By.cssSelector(cssquery));
		// Same empty-list rule as qLast; with several matches this returns the first one in the
		// list.
		return elements.get(0);
	}
	public WebElement qXpathFirst(String xpathQuery){
		List<WebElement> elements = this.browser.findElements(By.xpath(xpathQuery));
		return elements.get(0);
	}
/**
 * Scrolls the page so that the element's page-relative Y coordinate plus offset is at the top.
 */
public void scrollToElement(WebElement e, int offset){
		
		Point point = e.getLocation();
		// For example, an element at y 1200 with offset -100 gives window.scrollTo(0, 1100).
		int yCoord = point.y + offset;
		// Scroll browser to the element's Y coordinate
		JavascriptExecutor jse = (JavascriptExecutor) this.browser;
		jse.executeScript("window.scrollTo( 0, " + yCoord + " );");
	}
public static String getFile(File dir, String file) throws IOException {
	String outputText = "";
	// Decodes as UTF-8 and rebuilds the text with a newline after every line, so CRLF endings
	// become LF and a last line without a newline gains one; an empty file gives an empty string.
	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, file)),"UTF-8"));
	
	String line = null;
	try {
		while ((line = reader.readLine()) != null) {
			outputText += line + "\n";
		}
	} finally {
		reader.close();
	}
	return outputText;
}

public static String getFile(File inputFile) throws IOException {
	String outputText = "";
	// Same reading as the directory-and-name variant, for an already built File.
	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"UTF-8"));
	
	String line = null;
	try {
		while ((line = reader.readLine()) != null) {
			outputText += line + "\n";
		}
	} finally {
		reader.close();
	}
	return outputText;
}

public boolean waitFor(String selector) throws Exception{
	System.out.println("Waiting for " + selector);
	// One second head start, then up to 600 tries 400 ms apart, so about 241 seconds plus lookup
	// time pass before it gives up with an exception.
	Thread.sleep(1000);
	for(int i=0; i < 600; i++){
		try{
			this.q(selector);
			return true;
		}
		catch(NoSuchElementException e){
			// not there yet, retry
		}
		Thread.sleep(400);
	}
	throw new Exception("Not found " + selector);
}
public boolean waitFor(String selector, boolean visible) throws Exception{
	if ( !visible ) return waitFor(selector);
	System.out.println("Waiting for " + selector);
	Thread.sleep(1000);
	// Up to 480 tries 400 ms apart after the initial second, about 193 seconds in all.
	for(int i=0; i < 480; i++){
		try{
			WebElement e = this.q(selector);
			if (e != null && e.isDisplayed() && e.isEnabled() ){
				System.out.println("Found and visible: "+selector);
				return true;
			}
			
			
			// An element that exists but is hidden or disabled is sent down the same retry path as
			// a missing one.
			throw new NoSuchElementException("Keep trying");
			
		}
		catch(NoSuchElementException e){
			// not there or not visible yet, retry
		}
		Thread.sleep(400);
	}
	throw new Exception("Not found " + selector);
}
public boolean waitForXpath(String xpathselector) throws Exception{
	System.out.println("Waiting for " + xpathselector);
	Thread.sleep(1000);
	// Same roughly 193-second schedule as the visible CSS wait, but it only checks that the
	// element is present.
	for(int i=0; i < 480; i++){
		try{
			this.qXpath(xpathselector);
			System.out.println("Found: "+xpathselector);
			return true;
		}
		catch(NoSuchElementException e){
			// not there yet, retry
		}
		Thread.sleep(400);
	}
	throw new Exception("Not found " + xpathselector);
}
public boolean waitForXpath(String xpathselector, int timeout) throws Exception{
	
	// Polls once per second for up to timeout tries and returns false instead of throwing; a
	// timeout of 0 or less returns false at once.
	for (int i = 0;i < timeout; i++){
		System.out.println("Waiting for " + xpathselector + " for " + i + " of " + timeout + " seconds");
		
		try{
			this.qXpath(xpathselector);
			System.out.println("Found: "+xpathselector);
			return true;
		}
		catch(NoSuchElementException e){
			// not there yet, retry
		}
		Thread.sleep(1000);
	}
	return false;
}
public boolean waitForXpath(String xpathselector, boolean visible) throws Exception {
	if ( !visible ) return waitForXpath(xpathselector);
	System.out.println("Waiting for visibility of " + xpathselector);
	Thread.sleep(1000);
	for(int i=0; i < 480; i++){
		try{
			WebElement e = this.qXpath(xpathselector);
			if (e != null && e.isDisplayed() && e.isEnabled() ){
				System.out.println("Found and visible: "+xpathselector);
				return true;
			}
			
			
			throw new NoSuchElementException("Keep trying");
			
		}
		catch(NoSuchElementException e){
			// not there or not visible yet, retry
		}
		Thread.sleep(400);
	}
	throw new Exception("Not found " + xpathselector);
}
public void waitForFile(File mustExist) throws Exception{
	Thread.sleep(500);
	// Checks every 500 ms after a half-second delay, about 30.5 seconds in all before throwing.
	for(int i=0; i < 60; i++){
		if (mustExist.exists()) return;
		Thread.sleep(500);
	}
	throw new Exception("Waited for file, not found: " + mustExist.getAbsolutePath());
}
public ArrayList<String> screenShotsToUse(){
	// A new list on each call, holding the numbers as strings in descending order from 4 to 0.
	ArrayList<String> screenshotnums = new ArrayList<String>();
	screenshotnums.add("4");
	screenshotnums.add("3");
	screenshotnums.add("2");
	screenshotnums.add("1");
	screenshotnums.add("0");
	return screenshotnums;
}
public void sleep(int length){
	try {
		Thread.sleep(length);
	} catch (InterruptedException ex) {
		// Restores the interrupt flag instead of throwing, so the pause ends early but the caller
		// can still see the interrupt.
		Thread.currentThread().interrupt();
	}
}
}
