/*
 * Robolectric tests launch MainActivity from the package's launch intent and drive it through the
 * Robolectric shadow of its WebView. They call the WebViewClient and WebChromeClient callbacks
 * directly with hand-built requests, errors and console messages, and advance the main looper to
 * fire the delayed page check. Each test gets one activity through the lazy properties. Assertions
 * read view visibility, the shadow's records (last loaded URL, reload count, last evaluated
 * JavaScript and its callback), the system bar colours and the WebView margins.
 */
package ru.b5.chronos

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built on first use; `!!` fails the test at once if the manifest declares no launcher
     * activity, and setup() takes the activity through create, start, resume and visible.
     */
    private val controller by lazy {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }
    /**
     * These lazies bind to the first WebView; once that view is replaced they still point at the
     * old one, so a replacement has to be looked up again through the controller.
     */
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.requireViewById<WebView>(R.id.webView) }
    private val web by lazy { shadowOf(webView) }
    private val client by lazy { web.webViewClient }
    /**
     * Plain getters, not lazies, so each read finds the view currently in the activity.
     */
    private val offlineView get() = activity.requireViewById<View>(R.id.offlineView)
    private val title get() = activity.requireViewById<TextView>(R.id.offlineTitle).text.toString()
    private val diagText get() = activity.requireViewById<TextView>(R.id.diagText)

    /**
     * Only the URL and the main-frame flag vary, and every request is a plain GET with no headers
     * or gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Simulates a DNS failure on the start URL; its code reaches the log as "LOAD ERROR -2", as
     * checked in renderProcessGoneShowsLogAndAppLivesOn.
     */
    private fun loadError(mainFrame: Boolean = true) = client.onReceivedError(
        webView,
        request("https://portal.example/chronos/", mainFrame),
        object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        },
    )

    /**
     * Always a sub-frame request, so it adds a log entry without triggering the main-frame error
     * screen.
     */
    private fun httpError(code: Int, url: String) = client.onReceivedHttpError(
        webView,
        request(url, false),
        WebResourceResponse("text/html", "utf-8", code, "Error", null, null),
    )

    /**
     * Runs every main-looper task due within the given time; 11 s against 12 s brackets the delay
     * of the page check.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun string(id: Int) = activity.getString(id)

    /**
     * Status and navigation bars must share the colour and the light-icon flag.
     */
    private fun assertBars(color: String, light: Boolean) {
        assertEquals(Color.parseColor(color), activity.window.statusBarColor)
        assertEquals(Color.parseColor(color), activity.window.navigationBarColor)
        WindowInsetsControllerCompat(activity.window, webView).run {
            assertEquals(light, isAppearanceLightStatusBars)
            assertEquals(light, isAppearanceLightNavigationBars)
        }
    }

    @Test
    fun launch() {
        // The launcher starts it with the splash theme, which hands over to the app theme.
        assertEquals(R.style.Theme_Chronos_Splash, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals(R.style.Theme_Chronos, activity.themeResId)
        assertTrue(activity.requireViewById<View>(R.id.offlineRetry) is AppCompatButton)
        assertTrue(webView.isShown)
        assertFalse(offlineView.isShown)
        assertEquals("https://portal.example/chronos/", web.lastLoadedUrl)
        webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled)
            assertFalse(supportZoom() || builtInZoomControls)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.getJavascriptInterface("ChronosAndroid") is WebAppInterface)
        assertNotNull(web.webChromeClient)
    }

    @Test
    fun pageFinishedKeepsErrorScreenOnceAfterMainFrameError() {
        // The first onPageFinished after a main-frame error keeps the error screen; only the
        // second, as after a successful reload, hides it.
        loadError()
        client.onPageFinished(webView, "https://portal.example/chronos/")
        assertTrue(offlineView.isShown)
        client.onPageFinished(webView, "https://portal.example/chronos/")
        assertFalse(offlineView.isShown)
        assertTrue(webView.isShown)
    }

    @Test
    fun mainFrameErrorShowsErrorScreenAndSubresourceErrorDoesNot() {
        // A sub-frame failure alone leaves the page shown.
        loadError(mainFrame = false)
        assertFalse(offlineView.isShown)
        loadError()
        assertTrue(offlineView.isShown)
        assertFalse(webView.isShown)
        assertEquals(string(R.string.offline_title), title)
        assertTrue(activity.requireViewById<View>(R.id.offlineRetry).isShown)
    }

    @Test
    fun retryClearsStateReloadsAndChecksAgain() {
        loadError()
        // The page check is due by now, but nothing is evaluated while the error screen is up.
        advance(12)
        // The check is skipped while the error screen is up.
        assertNull(web.lastEvaluatedJavascriptCallback)
        activity.requireViewById<View>(R.id.offlineRetry).performClick()
        // Retry reloads the same WebView once rather than loading the URL afresh.
        assertEquals(1, web.reloadInvocations)
        client.onPageFinished(webView, "https://portal.example/chronos/")
        assertFalse(offlineView.isShown)
        advance(12)
        // A root value of "0" brings up the report, so the missing "LOAD ERROR" line shows that
        // retry cleared the earlier error from the log.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertFalse(diagText.text.contains("LOAD ERROR"))
    }

    @Test
    fun healthCheckReportsUnfinishedPageAndLetsFilledOneBe() {
        // Progress reaches 40 and onPageFinished is never called, leaving the page unfinished.
        web.webChromeClient.onProgressChanged(webView, 40)
        advance(11)
        assertNull(web.lastEvaluatedJavascriptCallback)
        advance(1)
        assertTrue(web.lastEvaluatedJavascript.contains("getElementById('root')"))
        // Even with a non-zero root value, the unfinished page alone is enough to show the report.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1234")
        assertTrue(offlineView.isShown && diagText.isShown)
        assertEquals(string(R.string.diag_title), title)
        val report = diagText.text.lines()
        // Header lines hold, in order, the load state, the page URL, the WebView and Android
        // versions, and the app version with the connectivity flag.
        assertEquals("pageFinished=false  progress=40%  root=1234", report[0])
        assertEquals("url=https://portal.example/chronos/", report[1])
        assertTrue(report[2].startsWith("WebView "))
        assertTrue(report[3].startsWith("Android "))
        assertTrue(report[4].matches(Regex("app 2\\.0\\.0\\.64  online=(true|false)")))
        client.onPageFinished(webView, "https://portal.example/chronos/")
        // Hiding the screen resets it to the plain error screen.
        assertFalse(offlineView.isShown || diagText.visibility == View.VISIBLE)
        assertEquals(string(R.string.offline_title), title)
        // After onPageFinished the same non-zero root value no longer brings the report up.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1234")
        assertFalse(offlineView.isShown)
    }

    @Test
    fun diagnosticLogKeepsEightNewestErrorLinesCut() {
        val chrome = web.webChromeClient
        httpError(500, "https://portal.example/api/oldest")
        chrome.onConsoleMessage(ConsoleMessage("boom", "https://portal.example/js/app.js", 42, MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("quiet", "https://portal.example/js/app.js", 7, MessageLevel.WARNING))
        for (i in 1..6) httpError(404, "https://cdn.example/$i.png")
        val long = "https://portal.example/" + "a".repeat(200)
        httpError(503, long)
        client.onPageFinished(webView, "https://portal.example/chronos/")
        advance(12)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        // Console errors are logged as message and file name without path, followed by the line
        // number.
        val expected = listOf("JS: boom (app.js:42)") + (1..6).map { "HTTP 404 https://cdn.example/$it.png" } +
            "HTTP 503 $long".take(160)
        // Skips the five header lines and the blank line that come before the log.
        assertEquals(expected.joinToString("\n"), diagText.text.toString().substringAfter("\n\n"))
    }

    @Test
    fun renderProcessGoneShowsLogAndAppLivesOn() {
        loadError()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the crash as handled, so the activity survives.
        assertTrue(client.onRenderProcessGone(webView, detail))
        assertEquals(string(R.string.diag_title), title)
        assertEquals(
            "LOAD ERROR -2 net::ERR_NAME_NOT_RESOLVED\nWebView render process gone (crashed=true)",
            diagText.text.toString(),
        )
        assertFalse(activity.isFinishing)
        // Retry replaces the dead WebView instead of reloading it.
        activity.requireViewById<View>(R.id.offlineRetry).performClick()
        // The dead WebView is destroyed and never reloaded.
        assertTrue(web.wasDestroyCalled())
        assertEquals(0, web.reloadInvocations)
        // Lets the queued replacement work run before the new WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fresh = controller.get().requireViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example/chronos/", shadowOf(fresh).lastLoadedUrl)
    }

    @Test
    fun linksOfOwnOriginStayAndOthersGoToBrowser() {
        // Scheme and host are compared without case, and the default port 443 counts as the same
        // origin, so WebView keeps these loads.
        for (url in listOf("https://portal.example/a", "HTTPS://Portal.Example:443/b")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        val app = shadowOf(activity.application)
        // A different scheme, port or host sends the link to an ACTION_VIEW intent carrying the
        // exact URL.
        for (url in listOf("http://portal.example/", "https://portal.example:8443/", "https://other.example/x")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // A link that no app takes is dropped quietly.
        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/y")))
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        // With two history entries, the first back steps to the earlier page and the second, with
        // no history left, finishes the activity.
        web.pushEntryToHistory("https://portal.example/chronos/")
        web.pushEntryToHistory("https://portal.example/chronos/page")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://portal.example/chronos/", webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeRecoloursBarsForOwnPagesOnly() {
        val bridge = web.getJavascriptInterface("ChronosAndroid") as WebAppInterface
        // A null colour and the unparsable "red1" change nothing, so the first valid call stays in
        // effect.
        bridge.setSystemBars("#102030", false)
        bridge.setSystemBars(null, true)
        bridge.setSystemBars("red1", true)
        shadowOf(Looper.getMainLooper()).idle()
        assertBars("#102030", false)
        // Once the WebView shows another origin, bridge calls are ignored and the bars keep their
        // colours.
        webView.loadUrl("https://evil.example/")
        bridge.setSystemBars("#FFFFFF", true)
        shadowOf(Looper.getMainLooper()).idle()
        assertBars("#102030", false)
    }

    @Test
    fun initialBarsInDayMode() = assertBars("#F7F7F8", true)

    @Test
    @Config(qualifiers = "night")
    fun initialBarsInNightMode() = assertBars("#141416", false)

    @Test
    fun systemBarInsetsBecomeWebViewMarginsAndAreConsumed() {
        // System-bar insets of left 1, top 2, right 3, bottom 4 become the WebView's margins in
        // the same order, and the returned insets are consumed so they go no further.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        assertTrue(ViewCompat.dispatchApplyWindowInsets(webView, insets).isConsumed)
        (webView.layoutParams as ViewGroup.MarginLayoutParams).run {
            assertEquals(listOf(1, 2, 3, 4), listOf(leftMargin, topMargin, rightMargin, bottomMargin))
        }
    }
}
