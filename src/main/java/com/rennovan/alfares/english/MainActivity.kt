/*
 * Builds a full-screen web view in code, loads one start address, and layers a launch overlay, an
 * offline banner and an error card over it. Page-load callbacks and a connectivity callback only
 * change three fields (isLoading, isOnline, errorMessage), and renderState derives the visibility
 * of each overlay from them. A JavaScript interface object is registered on the web view, and the
 * bridge's polyfill script is injected when each page starts and again when it finishes. Links to
 * any other host are handed to an outside app. onCreate builds the views before anything can call
 * renderState, because renderState reads the lateinit views.
 */
package com.rennovan.alfares.english

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.Locale

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var launchOverlay: View
    private lateinit var offlineBanner: View
    private lateinit var errorCard: View
    private lateinit var errorMessageView: TextView
    private lateinit var speechBridge: NativeSpeechBridge
    /**
     * Network callbacks may arrive off the main thread, so updateOnlineState posts its field write
     * and redraw through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val connectivityManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Becomes true after the first onPageFinished, even a failed one, and never resets; from then
     * on loadStartPage no longer shows the launch overlay.
     */
    private var completedFirstLoad = false
    private var isOnline = true
    private var isLoading = true
    private var errorMessage: String? = null
    /**
     * All three overrides ignore the network they are given and re-query the active network, so
     * losing a secondary network still leaves the state matching whatever network is active.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateOnlineState()
        override fun onLost(network: Network) = updateOnlineState()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = updateOnlineState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildContentView())
        // Paired with unregisterNetworkCallback in onDestroy; the request only matches networks
        // that offer internet.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback,
        )
        updateOnlineState()
        // On first launch completedFirstLoad is false, so this shows the launch overlay until
        // onPageFinished or a main-frame error clears isLoading.
        loadStartPage()
    }

    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        speechBridge.stopAll()
        webView.destroy()
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()
        speechBridge.stopAll()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NativeSpeechBridge.SPEECH_PERMISSION_REQUEST) {
            // Only the first grant result is checked; an empty array, as from a cancelled request,
            // is passed on as a denial.
            speechBridge.onSpeechPermissionResult(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Converts density-independent units to whole pixels by truncation; for example, at density
     * 2.0, dp(42f) gives 84 and dp(7.3f) gives 14.
     */
    private fun dp(value: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        resources.displayMetrics,
    ).toInt()

    /**
     * Children added later draw above earlier ones, so the stack from bottom to top is web view,
     * offline banner, error card, launch overlay.
     */
    private fun buildContentView(): View {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#F6FAFE")) }
        webView = createWebView()
        swipeRefresh = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(Color.parseColor("#128072"))
            addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Pull-to-refresh reloads the current page rather than the start address and leaves
            // isLoading unchanged, so the launch overlay does not come back here.
            setOnRefreshListener {
                errorMessage = null
                renderState()
                webView.reload()
            }
        }
        root.addView(swipeRefresh)
        offlineBanner = buildOfflineBanner()
        root.addView(offlineBanner)
        errorCard = buildErrorCard()
        root.addView(errorCard)
        launchOverlay = buildLaunchOverlay()
        root.addView(launchOverlay)
        renderState()
        return root
    }

    private fun createWebView(): WebView {
        // Created here, before the JavaScript interface and attach use it; onPause and onDestroy
        // depend on this having run.
        speechBridge = NativeSpeechBridge(this)
        return WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.userAgentString = settings.userAgentString + " EnglishRami-Android/1.0"
            setBackgroundColor(Color.parseColor("#F6FAFE"))
            isVerticalScrollBarEnabled = false
            // Page scripts call englishRamiSpeechNative.postMessage(json), which reaches
            // speechBridge.handleMessage through the shim.
            addJavascriptInterface(WebkitMessageHandlerShim(speechBridge), "englishRamiSpeechNative")
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    injectPolyfill(view)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Also set after a failed load, so a failed first attempt still ends the
                    // launch-overlay phase for later start-page loads.
                    completedFirstLoad = true
                    speechBridge.prepareForFastRecognition()
                    swipeRefresh.isRefreshing = false
                    injectPolyfill(view)
                    view.evaluateJavascript("document.documentElement.classList.add('native-android-app')", null)
                    // The error is not cleared here, as onPageFinished also follows onReceivedError
                    // for a failed load; a retry, pull-to-refresh or start-page load clears it.
                    isLoading = false
                    renderState()
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of subresources such as images or scripts are ignored; only a
                    // main-frame failure shows the error card.
                    if (!request.isForMainFrame) return
                    swipeRefresh.isRefreshing = false
                    isLoading = false
                    // The message is chosen by the connectivity state at the moment of failure:
                    // the first text when a validated network exists, the second when none does.
                    errorMessage = if (isOnline) {
                        "تحقق من اتصال السيرفر ثم أعد المحاولة."
                    } else {
                        "اتصل بالإنترنت ثم أعد المحاولة."
                    }
                    renderState()
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    val allowed = (uri.scheme == "https" || uri.scheme == "http") &&
                        uri.host?.lowercase(Locale.ROOT) == TRUSTED_HOST
                    if (allowed) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                        // No installed app handles this scheme, so the link does nothing.
                    }
                    // Returning true stops the web view from loading the address itself, whether
                    // or not an outside app took it.
                    return true
                }
            }
            // Called after the client and interface are set up, on the finished web view.
            speechBridge.attach(this)
        }
    }

    private fun injectPolyfill(view: WebView) {
        view.evaluateJavascript(NativeSpeechBridge.polyfillScript, null)
    }

    private fun buildLaunchOverlay(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.parseColor("#12334A"),
                    Color.parseColor("#128072"),
                    Color.parseColor("#916E1F"),
                ),
            )
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.app_icon_preview)
                layoutParams = LinearLayout.LayoutParams(dp(112f), dp(112f))
            })
            addView(TextView(this@MainActivity).apply {
                text = "English Rami"
                setTextColor(Color.WHITE)
                textSize = 32f
                typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
                setPadding(0, dp(20f), 0, 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Learning Lab"
                setTextColor(Color.WHITE)
                alpha = 0.8f
                textSize = 15f
                typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
                setPadding(0, dp(7f), 0, 0)
            })
            addView(ProgressBar(this@MainActivity).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
                setPadding(0, dp(24f), 0, 0)
            })
            contentDescription = "جاري فتح English Rami"
        }
    }

    private fun buildOfflineBanner(): View {
        return TextView(this).apply {
            text = "⚠  الاتصال بالإنترنت متوقف"
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#B82E21"))
            minHeight = dp(42f)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
            )
        }
    }

    private fun buildErrorCard(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28f), dp(28f), dp(28f), dp(28f))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(8f).toFloat()
            }
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply {
                // Caps the card at 420 dp or 90% of the screen width, whichever is smaller; for a
                // 1080 px screen at density 3.0 that is min(1260, 972) = 972 px.
                width = minOf(dp(420f), (resources.displayMetrics.widthPixels * 0.9f).toInt())
            }
            addView(TextView(this@MainActivity).apply {
                text = "📶"
                textSize = 40f
            })
            addView(TextView(this@MainActivity).apply {
                text = "تعذر فتح التطبيق"
                setTextColor(Color.parseColor("#1C1C1E"))
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(12f), 0, 0)
            })
            errorMessageView = TextView(this@MainActivity).apply {
                setTextColor(Color.parseColor("#8A8A8E"))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, dp(8f), 0, 0)
            }
            addView(errorMessageView)
            addView(Button(this@MainActivity).apply {
                text = "↻  إعادة المحاولة"
                setTextColor(Color.WHITE)
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#128072"))
                    cornerRadius = dp(10f).toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52f)).apply {
                    topMargin = dp(18f)
                }
                setOnClickListener { retry() }
            })
        }
    }

    /**
     * The launch overlay shows while loading. The error card shows only with an error and no
     * loading. The banner shows only when offline with neither an error nor loading. So the card
     * and the banner are never visible together, and neither can appear together with the overlay.
     */
    private fun renderState() {
        errorMessageView.text = errorMessage.orEmpty()
        launchOverlay.visibility = if (isLoading) View.VISIBLE else View.GONE
        errorCard.visibility = if (errorMessage != null && !isLoading) View.VISIBLE else View.GONE
        offlineBanner.visibility = if (isOnline || errorMessage != null || isLoading) View.GONE else View.VISIBLE
    }

    private fun updateOnlineState() {
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        // Counts as online only with both internet and validated capabilities; with no active
        // network the capabilities are null and the result is false.
        val online = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capability query runs on the calling thread, and only the field write and redraw are
        // posted.
        handler.post {
            isOnline = online
            renderState()
        }
    }

    /**
     * Public so that code outside this class can trigger a reload; the retry button also calls it.
     */
    fun retry() {
        errorMessage = null
        // loadStartPage right after this overwrites isLoading with !completedFirstLoad, so the
        // overlay stays visible only if no page has finished yet.
        isLoading = true
        renderState()
        loadStartPage()
    }

    private fun loadStartPage() {
        errorMessage = null
        // Before the first finished page this is true and the overlay covers the load; afterwards
        // it is false, so the web view stays visible while it reloads.
        isLoading = !completedFirstLoad
        renderState()
        webView.loadUrl(START_URL)
    }

    override fun onBackPressed() {
        // The initialization check keeps this from throwing if back is pressed before
        // buildContentView has assigned webView; the web view's own history is used before the
        // activity closes.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    /**
     * loadStartPage loads START_URL; TRUSTED_HOST is the only host shouldOverrideUrlLoading keeps
     * inside the web view.
     */
    companion object {
        const val START_URL = "https://learning-app.example/?appVersion=20260726-english-definitions"
        const val TRUSTED_HOST = "learning-app.example"
    }
}
