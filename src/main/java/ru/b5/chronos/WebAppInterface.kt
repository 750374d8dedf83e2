package ru.b5.chronos

import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Мост между веб-приложением chronos и системными барами: страница
 * вызывает метод [setSystemBars] через `window.ChronosAndroid`, а нативный код
 * перекрашивает status/navigation bar под активную тему приложения.
 *
 * Методы с [JavascriptInterface] выполняются на фоновом (binder) потоке, а
 * манипуляции с Window/WebView должны идти на главном потоке, поэтому через
 * [WebView.post]. Вызов принимаем только со своего origin, иначе сторонняя
 * страница смогла бы перекрасить системные бары произвольным цветом.
 */
class WebAppInterface(
    private val webView: WebView,
    private val onSystemBars: (bgColor: Int, isLight: Boolean) -> Unit,
) {
    /**
     * Цвета и контент системных баров.
     * @param backgroundColor цвет фона бара, например `#RRGGBB`
     * @param isLight true — светлый фон баров (тёмные иконки)
     */
    @JavascriptInterface
    fun setSystemBars(backgroundColor: String?, isLight: Boolean) {
        // Некорректный или отсутствующий цвет игнорируем.
        val color = try {
            // A null color returns early. A string Color.parseColor rejects, e.g. "red1" or "#12",
            // throws IllegalArgumentException and is ignored.
            Color.parseColor(backgroundColor ?: return)
        } catch (_: IllegalArgumentException) {
            return
        }
        webView.post {
            // The URL is read inside post because WebView getters must run on the main thread. It
            // reflects the page loaded at that moment.
            val url = webView.url.orEmpty()
            // The trailing slash keeps hosts like "portal.example.org" from matching.
            if (!url.startsWith("https://portal.example/")) return@post
            onSystemBars(color, isLight)
        }
    }
}
