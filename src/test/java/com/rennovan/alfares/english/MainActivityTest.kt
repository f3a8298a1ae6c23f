/*
 * Robolectric tests for MainActivity's screen, driven through LaunchedApp and the WebView scripts
 * it records. They cover what launch builds and loads, how page start, finish and load errors move
 * the launch overlay, error card and offline banner, and how links, pull to refresh and back are
 * handled. Each test launches a fresh activity and calls the WebViewClient callbacks directly
 * instead of loading real pages.
 */
package com.rennovan.alfares.english

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    /**
     * A failure of the kind WebView reports when a host name lookup fails.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun launchBuildsTheScreenAndLoadsTheStartPage() {
        val app = LaunchedApp()
        // The manifest's launcher intent must resolve to MainActivity.
        assertEquals(MainActivity::class.java.name, app.launchIntent.component!!.className)
        assertEquals(MainActivity.START_URL, shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        // The user agent keeps WebView's default and only gains a suffix.
        assertTrue(app.webView.settings.userAgentString.endsWith(" EnglishRami-Android/1.0"))
        // The page's native speech interface must be registered under this name.
        assertTrue(shadowOf(app.webView).getJavascriptInterface("englishRamiSpeechNative") is WebkitMessageHandlerShim)
        // Exactly one network callback is registered at launch; the destroy test checks that it is
        // removed.
        assertEquals(1, shadowOf(app.connectivity).networkCallbacks.size)
        assertEquals(View.VISIBLE, app.launchOverlay.visibility)
        assertEquals(View.GONE, app.errorCard.visibility)
        assertEquals(View.GONE, app.offlineBanner.visibility)
        // Child 0 of the launch overlay is the icon, checked by its centre pixel; child 1 is the
        // title.
        val icon = (app.launchOverlay.getChildAt(0) as ImageView).drawable as BitmapDrawable
        assertEquals(Color.WHITE, icon.bitmap.getPixel(icon.bitmap.width / 2, icon.bitmap.height / 2))
        assertEquals("English Rami", (app.launchOverlay.getChildAt(1) as TextView).text)
    }

    @Test
    fun pageLoadHidesTheOverlayForGoodAndInjectsTheScripts() {
        val app = LaunchedApp()
        // The polyfill is injected once when the page starts and again when it finishes. The
        // second injection relies on the script leaving an existing install alone.
        app.client.onPageStarted(app.webView, MainActivity.START_URL, null)
        assertEquals(listOf(NativeSpeechBridge.polyfillScript), app.scripts)
        app.swipeRefresh.isRefreshing = true
        app.client.onPageFinished(app.webView, MainActivity.START_URL)
        assertEquals(NativeSpeechBridge.polyfillScript, app.scripts[1])
        // After the finish the page is also marked with a class for the native Android app.
        assertEquals("document.documentElement.classList.add('native-android-app')", app.scripts[2])
        assertEquals(View.GONE, app.launchOverlay.visibility)
        assertFalse(app.swipeRefresh.isRefreshing)
        // retry after a successful load must not bring the overlay back.
        app.activity.retry()
        assertEquals(View.GONE, app.launchOverlay.visibility)
    }

    @Test
    fun offlineBannerFollowsConnectivityBesideOverlayAndErrorCard() {
        val app = LaunchedApp()
        // While the launch overlay still shows, going offline doesn't show the banner.
        app.setOnline(false)
        assertEquals(View.GONE, app.offlineBanner.visibility)
        app.finishPage()
        // Once the page has finished, the banner follows connectivity.
        assertEquals(View.VISIBLE, app.offlineBanner.visibility)
        app.client.onReceivedError(app.webView, request(MainActivity.START_URL), error)
        // A showing error card hides the banner even while offline.
        assertEquals(View.GONE, app.offlineBanner.visibility)
        app.finishPage()
        app.setOnline(true)
        assertEquals(View.GONE, app.offlineBanner.visibility)
    }

    @Test
    fun loadErrorShowsTheCardWordedByConnectivityAndRetryReloads() {
        val app = LaunchedApp()
        app.setOnline(true)
        app.finishPage()
        val message = app.errorCard.getChildAt(2) as TextView
        // A failed subresource that isn't for the main frame doesn't show the card.
        app.client.onReceivedError(app.webView, request("https://learning-app.example/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, app.errorCard.visibility)
        app.client.onReceivedError(app.webView, request(MainActivity.START_URL), error)
        // onPageFinished after a main-frame error leaves the card visible.
        app.client.onPageFinished(app.webView, MainActivity.START_URL)
        assertEquals(View.VISIBLE, app.errorCard.visibility)
        // Online, the message blames the server. After going offline, a new error swaps in the
        // wording about the internet connection.
        assertEquals("تحقق من اتصال السيرفر ثم أعد المحاولة.", message.text)
        app.setOnline(false)
        app.client.onReceivedError(app.webView, request(MainActivity.START_URL), error)
        assertEquals("اتصل بالإنترنت ثم أعد المحاولة.", message.text)

        // Retry loads the start URL again even after the WebView has moved to another page.
        app.webView.loadUrl("https://learning-app.example/lesson")
        (app.errorCard.getChildAt(3) as Button).performClick()
        assertEquals(View.GONE, app.errorCard.visibility)
        assertEquals(View.GONE, app.launchOverlay.visibility)
        assertEquals(MainActivity.START_URL, shadowOf(app.webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshClearsTheErrorAndReloads() {
        val app = LaunchedApp()
        app.finishPage()
        app.client.onReceivedError(app.webView, request(MainActivity.START_URL), error)
        // SwipeRefreshLayout has no getter for its refresh listener, so the test reads the private
        // field by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(app.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(View.GONE, app.errorCard.visibility)
        // A refresh hides the card and calls reload once.
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
    }

    @Test
    fun onlyTheTrustedHostStaysInTheWebView() {
        val app = LaunchedApp()
        // The same host stays in the WebView over https or http and in any letter case.
        assertFalse(app.client.shouldOverrideUrlLoading(app.webView, request("https://learning-app.example/lesson/2")))
        assertFalse(app.client.shouldOverrideUrlLoading(app.webView, request("http://Learning-App.example/")))
        // Another subdomain, another host and a non-web scheme are each handed to an ACTION_VIEW
        // intent that carries the same URL.
        for (url in listOf("https://www.learning-app.example/", "https://other.example/", "mailto:team@learning-app.example")) {
            assertTrue(app.client.shouldOverrideUrlLoading(app.webView, request(url)))
            val opened = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // With activity checking on, an intent that nothing handles makes startActivity throw; the
        // client must still report the link as overridden without crashing.
        shadowOf(app.app).checkActivities(true)
        assertTrue(app.client.shouldOverrideUrlLoading(app.webView, request("no-app-handles:this")))
    }

    @Test
    fun backWalksTheWebViewHistoryThenLeaves() {
        val app = LaunchedApp()
        // Back goes back in the WebView while it can, and finishes the activity only once it
        // can't.
        shadowOf(app.webView).setCanGoBack(true)
        app.activity.onBackPressed()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)
        shadowOf(app.webView).setCanGoBack(false)
        app.activity.onBackPressed()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertTrue(app.activity.isFinishing)
    }
}
