/*
 * Test helpers shared by the activity and bridge tests: a WebView shadow that records every
 * evaluated script, a MainActivity started from the launcher intent with its views looked up by
 * position, and a fake WebResourceRequest. Tests read events from the recorded scripts and drive
 * page, connectivity and looper state through LaunchedApp.
 */
package com.rennovan.alfares.english

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the page is sent, where Robolectric's WebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the list keeps the order in which the scripts were sent.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as Robolectric starts it from the manifest's launcher intent, and its views. */
class LaunchedApp {
    val app = RuntimeEnvironment.getApplication()
    val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * setup() takes the activity through create, start and resume until it is visible, as after a
     * real launch.
     */
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
    val activity: MainActivity = controller.get()
    /**
     * The views are found by their position under the content root, so reordering MainActivity's
     * layout breaks these lookups.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val swipeRefresh = root.getChildAt(0) as SwipeRefreshLayout
    val offlineBanner: View = root.getChildAt(1)
    val errorCard = root.getChildAt(2) as ViewGroup
    val launchOverlay = root.getChildAt(3) as ViewGroup
    /**
     * single() fails unless exactly one WebView sits inside the refresh layout.
     */
    val webView = (0 until swipeRefresh.childCount).map(swipeRefresh::getChildAt).filterIsInstance<WebView>().single()
    val client = shadowOf(webView).webViewClient
    /**
     * The shadow's own list, so clearing it in a test clears what later assertions read.
     */
    val scripts = Shadow.extract<RecordingWebView>(webView).scripts
    val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!

    fun finishPage() {
        // Runs a page start and finish for the start URL, then idles the main looper so posted
        // work runs.
        client.onPageStarted(webView, MainActivity.START_URL, null)
        client.onPageFinished(webView, MainActivity.START_URL)
        idle()
    }

    /** Reports the active network as validated internet or not, as the system's callback would. */
    fun setOnline(online: Boolean) {
        val network = connectivity.activeNetwork!!
        // The internet capability is always present, and validation is added only when online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Each registered callback is called directly with the new capabilities.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        idle()
    }

    /**
     * Runs everything queued on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A GET request for the main frame by default, with a gesture, no redirect and no headers.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
