package ru.b5.chronos

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import ru.b5.chronos.databinding.ActivityMainBinding

/** Через сколько после начала загрузки проверяем, наполнилась ли страница. */
private const val HEALTH_CHECK_DELAY_MS = 12_000L

private const val TAG = "Chronos"

/**
 * Обёртка веб-приложения chronos: WebView с привязкой к системным отступам,
 * экраном ошибки и диагностикой загрузки.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var connectivityManager: ConnectivityManager

    /** true, если основной документ при текущей загрузке завершился ошибкой. */
    private var hadLoadError = false

    /** true, если страница дошла до onPageFinished. */
    private var pageFinished = false

    /** Последний прогресс загрузки страницы WebView'ом (0–100). */
    private var loadProgress = 0

    /** Кольцевой буфер диагностических сообщений для экрана ошибки. */
    private val diagLog = ArrayDeque<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate, otherwise the splash theme is
        // not applied.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        connectivityManager = getSystemService(ConnectivityManager::class.java)

        // Отладку веб-контента через DevTools выключаем явно.
        WebView.setWebContentsDebuggingEnabled(false)

        // Edge-to-edge: рисуем под системными барами, а отступы для WebView
        // задаём сами через инсеты (см. applySystemBarInsetsAsPadding).
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyInitialSystemBars()
        applySystemBarInsetsAsPadding()

        setUpWebView()
        setUpBackNavigation()
        setUpOfflineRetry()

        binding.webView.loadUrl("https://portal.example/chronos/")

        // Чёрный экран WebView без ошибки: через 12 с проверяем, наполнился ли
        // контейнер приложения.
        binding.root.postDelayed({ checkPageHealth() }, HEALTH_CHECK_DELAY_MS)
    }

    /** Пишет строку в диагностический лог, обрезая длинные сообщения. */
    private fun logDiag(line: String) {
        // Keeps at most 8 entries, dropping the oldest. Each entry is cut to 160 characters.
        if (diagLog.size >= 8) diagLog.removeFirst()
        diagLog.addLast(line.take(160))
    }

    /** Проверяет, что контейнер приложения наполнился; иначе показывает экран диагностики. */
    private fun checkPageHealth() {
        // Skips the check once the activity is closing, and when the error screen is already
        // shown, so an existing load-error screen is not overwritten by the diagnostic one.
        if (isFinishing || isDestroyed || binding.offlineView.isVisible) return
        binding.webView.evaluateJavascript(
            "(function(){var r=document.getElementById('root');return r?r.innerHTML.length:-1})()",
        ) { result ->
            val innerLength = result?.trim('"')?.toIntOrNull() ?: -1
            // Контейнер есть и наполнен — приложение поднялось, всё в порядке.
            if (pageFinished && innerLength > 0) return@evaluateJavascript
            // Guarded because the WebView package can be unavailable. Its fields then print as
            // "null".
            val wv = runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
            val report = buildString {
                appendLine("pageFinished=$pageFinished  progress=$loadProgress%  root=$innerLength")
                appendLine("url=${binding.webView.url}")
                appendLine("WebView ${wv?.packageName} ${wv?.versionName}")
                appendLine("Android ${Build.VERSION.RELEASE}  ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("app ${BuildConfig.VERSION_NAME}  online=${isOnline()}")
                // Adds up to 8 recent diagnostic lines, oldest first, each after a blank line.
                diagLog.forEach { appendLine().append(it) }
            }
            showOffline(true)
            binding.offlineTitle.setText(R.string.diag_title)
            binding.diagText.text = report
            binding.diagText.isVisible = true
        }
    }

    /**
     * Ставит начальные цвета системных баров по ночному режиму системы,
     * до прихода цвета от страницы через JS-мост [WebAppInterface].
     */
    private fun applyInitialSystemBars() {
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // The light flag is the inverse of night mode: a light bar background gets dark icons.
        setSystemBarColors(Color.parseColor(if (isDark) "#141416" else "#F7F7F8"), !isDark)
    }

    /** Задаёт цвета и контент системных баров (общая часть edge-to-edge). */
    private fun setSystemBarColors(color: Int, isLight: Boolean) {
        window.statusBarColor = color
        window.navigationBarColor = color
        WindowInsetsControllerCompat(window, binding.root).apply {
            isAppearanceLightStatusBars = isLight
            isAppearanceLightNavigationBars = isLight
        }
    }

    /** При edge-to-edge раскладываем WebView сами: внешние отступы под системные бары. */
    private fun applySystemBarInsetsAsPadding() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.webView) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = bars.left
                topMargin = bars.top
                rightMargin = bars.right
                bottomMargin = bars.bottom
            }
            // Reassigning the same params object requests a new layout, so the changed margins
            // take effect.
            view.layoutParams = view.layoutParams
            // The insets are consumed here, so child views do not pad for the bars a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setUpWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Масштабирование отключено.
                setSupportZoom(false)
                builtInZoomControls = false
            }
            CookieManager.getInstance().setAcceptCookie(true)

            addJavascriptInterface(
                WebAppInterface(this) { bgColor, isLight ->
                    setSystemBarColors(bgColor, isLight)
                },
                "ChronosAndroid",
            )

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    loadProgress = newProgress
                }

                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        // Only ERROR-level console messages are logged. The source is shortened to
                        // its file name, e.g. "app.js:42".
                        logDiag("JS: ${message.message()} (${message.sourceId()?.substringAfterLast('/')}:${message.lineNumber()})")
                    }
                    return super.onConsoleMessage(message)
                }
            }
            webViewClient = object : WebViewClient() {
                /** HTTP-ошибки ресурсов пишем в диагностический лог. */
                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    // Called for subresources too, so a 404 on an image is logged but does not
                    // trigger the error screen.
                    logDiag("HTTP ${errorResponse.statusCode} ${request.url}")
                }

                /** Крах/убийство процесса рендера — показываем экран диагностики. */
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    logDiag("WebView render process gone (crashed=${detail.didCrash()})")
                    // A WebView whose renderer is gone can't be used again: it is taken out and
                    // destroyed, and Retry recreates the activity with a new one.
                    binding.root.removeView(view)
                    view.destroy()
                    showOffline(true)
                    binding.offlineTitle.setText(R.string.diag_title)
                    binding.diagText.text = diagLog.joinToString("\n")
                    binding.diagText.isVisible = true
                    // Returning true tells WebView the app handled the loss, so the app process is
                    // not killed along with the renderer.
                    return true // процесс убит, но приложение продолжает жить
                }

                /** Ссылки на сторонние домены — во внешний браузер, остальное — в WebView. */
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url
                    // Returning false lets WebView load the URL itself.
                    if (isTrustedOrigin(url)) return false
                    // If no app can open the link, the exception is swallowed and the link is
                    // simply not opened. True is returned either way.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageFinished also fires after a main-frame error. The flag must be read
                    // before it is reset, so the error screen stays up and the next load starts
                    // clean.
                    pageFinished = true
                    // Если основной документ загрузился без ошибки — скрываем экран ошибки.
                    if (!hadLoadError) showOffline(false)
                    hadLoadError = false
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Ошибки сабресурсов (картинки, шрифты) игнорируем — важен только основной документ.
                    if (request.isForMainFrame) {
                        logDiag("LOAD ERROR ${error.errorCode} ${error.description}")
                        hadLoadError = true
                        showOffline(true)
                    }
                }
            }
        }
    }

    /** Открываем в WebView только свой origin, остальное — во внешний браузер. */
    private fun isTrustedOrigin(url: Uri): Boolean {
        val origin = buildString {
            append(url.scheme).append("://").append(url.host)
            if (url.port != -1 && url.port != 443) append(':').append(url.port)
        }
        return origin.equals("https://portal.example", ignoreCase = true)
    }

    /** Кнопка «назад» листает историю в WebView, а не закрывает Activity. */
    private fun setUpBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        // Отключаем колбэк и отдаём стандартное поведение системе.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )
    }

    private fun setUpOfflineRetry() {
        binding.offlineRetry.setOnClickListener {
            // After the renderer is gone the WebView is destroyed and out of the layout.
            if (binding.webView.parent == null) return@setOnClickListener recreate()
            // Retry resets the per-load state. Every tap schedules its own check 12 s later, and
            // checks scheduled earlier still run.
            hadLoadError = false
            pageFinished = false
            diagLog.clear()
            binding.webView.reload()
            binding.root.postDelayed({ checkPageHealth() }, HEALTH_CHECK_DELAY_MS)
        }
    }

    private fun showOffline(show: Boolean) {
        if (!show) {
            // При скрытии экрана ошибки сбрасываем диагностику.
            binding.diagText.isVisible = false
            binding.offlineTitle.setText(R.string.offline_title)
        }
        binding.offlineView.isVisible = show
        // The error screen and WebView are never visible together.
        binding.webView.isVisible = !show
    }

    private fun isOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        // INTERNET means the network claims internet access, not that it is validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
