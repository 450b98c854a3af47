/*
 * Drives ShopBrowser under Robolectric by starting it with a URL extra and reading its page,
 * header and footer WebViews through shadows: the URLs they load, their settings and the
 * JavaScript bridges they register. The footer bridge methods are called directly. The intent that
 * the wish hand-off starts is then run through MainActivity to read the address it loads.
 */
package nod.dealbob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopBrowserTest {

    private static final String PAGE = "https://shop.example/deal";
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity with its own history.
     */
    private final ShopBrowser browser = start(PAGE);
    private final WebView page = view(browser, R.id.webviewShopBrowser);

    private static ShopBrowser start(String url) {
        return Robolectric.buildActivity(ShopBrowser.class, new Intent().putExtra("URL", url)).setup().get();
    }

    private static WebView view(ShopBrowser browser, int id) {
        return browser.findViewById(id);
    }

    private ShopBrowser.JavaScriptInterface bridge() {
        return (ShopBrowser.JavaScriptInterface) shadowOf(view(browser, R.id.webviewShopBrowserFooter))
            .getJavascriptInterface("AndroidFooter");
    }

    private String header() {
        return shadowOf(view(browser, R.id.webviewShopBrowserHeader)).getLastLoadedUrl();
    }

    @Test
    public void opensOnlyWebLinks() {
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // A javascript: URL in the extra is not loaded, so the page WebView's last loaded URL
        // stays empty.
        assertEquals("", shadowOf(view(start("javascript:alert(1)"), R.id.webviewShopBrowser)).getLastLoadedUrl());
    }

    @Test
    public void barsLoadTheSitePagesWithTheirBridges() {
        // These expected addresses assume the protocol and domain resources resolve to http and
        // localhost in this build.
        assertEquals("http://localhost/tracker/browserheader", header());
        assertNotNull(shadowOf(view(browser, R.id.webviewShopBrowserHeader)).getJavascriptInterface("AndroidHeader"));
        assertEquals("http://localhost/tracker/browserfooter",
            shadowOf(view(browser, R.id.webviewShopBrowserFooter)).getLastLoadedUrl());
        assertNotNull(bridge());
    }

    @Test
    public void headerFollowsThePage() {
        // Progress on the page pushes its URL to the header as a setDomain call, passing a quoted
        // string with each slash escaped as \/.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        assertEquals("javascript:setDomain(\"https:\\/\\/shop.example\\/deal\")", header());
        // A title holding a quote and a parenthesis arrives with the quote escaped, so it stays
        // inside the setTitle string argument.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Deal \")");
        assertEquals("javascript:setTitle(\"Deal \\\")\")", header());
    }

    @Test
    public void backKeyGoesBackElseLeaves() {
        // With two history entries, the first back press returns to PAGE, and the second finds no
        // history left and finishes the activity.
        shadowOf(page).pushEntryToHistory(PAGE);
        shadowOf(page).pushEntryToHistory(PAGE + "/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(PAGE, page.getUrl());
        assertFalse(browser.isFinishing());
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void closeBridgeFinishes() {
        bridge().closeShopBrowser();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backAndForwardBridgesMoveInHistory() {
        shadowOf(page).pushEntryToHistory(PAGE);
        shadowOf(page).pushEntryToHistory(PAGE + "/2");
        bridge().goBackShopBrowser();
        assertEquals(PAGE, page.getUrl());
        bridge().goForwardShopBrowser();
        assertEquals(PAGE + "/2", page.getUrl());
    }

    @Test
    public void wishGoesToMainActivityWhichHandsItToTheSite() {
        bridge().addWishToWishlist();
        // The bridge sends ref=shopbrowser and the page URL, which Uri.encode turns into %3A for
        // ':' and %2F for each '/'.
        assertEquals("http://localhost/tracker/addwish?ref=shopbrowser&url=https%3A%2F%2Fshop.example%2Fdeal",
            siteShownBy(shadowOf(browser).getNextStartedActivity()));
        assertEquals("http://localhost/", siteShownBy(new Intent()));
    }

    private static String siteShownBy(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity passes a bare WebView to setContentView, so it is the first child of the
        // content frame.
        WebView site = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(site.getSettings().getJavaScriptEnabled());
        return shadowOf(site).getLastLoadedUrl();
    }
}
