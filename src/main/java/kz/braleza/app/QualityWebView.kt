/*
 * Exposes native actions to page script through a JavaScript bridge named QualityAppBridge, and
 * only for pages that AppConfig.isOwnSite accepts. refreshTrust stores that check in trustedPage.
 * WebFragment calls it when a WebView attaches and when a cold-boot page completes, and the first
 * two bridge methods call it again themselves. Bridge methods are called by WebView on a
 * background thread, so they read the flag there, post the real work to the UI thread, and return
 * true only once that work is queued.
 */
package kz.braleza.app

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import dev.hotwire.core.turbo.webview.HotwireWebView

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor", "JavascriptInterface")
class QualityWebView(
    context: Context,
) : HotwireWebView(context) {

    /** Страница сказала, что у браузера есть по чему ходить назад. */
    var canGoBackInPage: Boolean = false
        /**
         * Only setCanGoBackInPage changes this, on the UI thread, and only while the page is
         * trusted.
         */
        private set

    /**
     * Written by refreshTrust on the UI thread and read by bridge methods on the JavaScript
     * thread, so it must stay volatile.
     */
    @Volatile
    private var trustedPage: Boolean = false

    /**
     * Text zoom follows the system font scale: a fontScale of 1.3 gives 130, and 2.0 gives 200,
     * which is capped to 150.
     */
    init {
        addJavascriptInterface(Bridge(), "QualityAppBridge")
        // Масштаб текста следует системному fontScale, но не выше MAX_TEXT_ZOOM.
        settings.textZoom = (resources.configuration.fontScale * 100)
            .toInt()
            .coerceAtMost(MAX_TEXT_ZOOM)
        // Доступ к файлам устройства из WebView закрыт.
        settings.allowFileAccess = false
    }

    /** Пересчитывает, открыт ли мост для текущей страницы. */
    fun refreshTrust() {
        // WebView url is read here, so callers run this on the UI thread; a null url passes a null
        // Uri to the check.
        trustedPage = AppConfig.isOwnSite(url?.let { Uri.parse(it) })
    }

    /**
     * Мост только для своего сайта. Методы работают лишь при доверенной
     * странице и возвращают true, когда действие передано в UI-поток.
     */
    inner class Bridge {

        @JavascriptInterface
        fun firstFrame() {
            post {
                // Trust is recomputed inside post because the page URL is only read on the UI
                // thread.
                refreshTrust()
                if (trustedPage) AppEvents.listener?.onFirstFrame(this@QualityWebView)
            }
        }

        @JavascriptInterface
        fun setCanGoBackInPage(value: Boolean) {
            post {
                refreshTrust()
                if (trustedPage) {
                    canGoBackInPage = value
                    AppEvents.listener?.onBackStateChanged(this@QualityWebView)
                }
            }
        }

        @JavascriptInterface
        fun googleSignIn(serverClientId: String, nonce: String): Boolean {
            // Blank arguments are rejected before anything is queued, so false tells the page that
            // sign-in did not start.
            if (!trustedPage || serverClientId.isBlank() || nonce.isBlank()) return false
            post {
                AppEvents.listener?.onGoogleSignIn(this@QualityWebView, serverClientId, nonce)
            }
            return true
        }

        @JavascriptInterface
        fun copy(text: String): Boolean {
            if (!trustedPage) return false
            post {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // If the clipboard service is null, nothing is copied, but true has already been
                // returned.
                clipboard?.setPrimaryClip(ClipData.newPlainText("Quality", text))
            }
            return true
        }

        @JavascriptInterface
        fun haptic(kind: String): Boolean {
            if (!trustedPage) return false
            post {
                // Any other kind, including an empty string, falls back to CLOCK_TICK.
                val feedback = when (kind) {
                    "confirm" -> HapticFeedbackConstants.CONFIRM
                    "reject" -> HapticFeedbackConstants.REJECT
                    else -> HapticFeedbackConstants.CLOCK_TICK
                }
                performHapticFeedback(feedback)
            }
            return true
        }

        @JavascriptInterface
        fun share(title: String, text: String, url: String): Boolean {
            if (!trustedPage) return false
            post {
                // Blank parts are dropped: text "A" and url "B" give "A\nB", while a blank url
                // gives just "A".
                val sheet =
                    listOf(text, url).filter { it.isNotBlank() }.joinToString("\n")
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, sheet)
                    .putExtra(Intent.EXTRA_TITLE, title)
                // NEW_TASK lets the chooser start from a context that may not be an Activity.
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return true
        }

        @JavascriptInterface
        fun pushStatus(): String =
            if (!trustedPage) "denied" else PushPermission.status(context)

        @JavascriptInterface
        fun pushRequest(): Boolean {
            if (!trustedPage) return false
            post { AppEvents.listener?.onPushRequest(this@QualityWebView) }
            return true
        }

        @JavascriptInterface
        fun pushToken(): Boolean {
            if (!trustedPage) return false
            post { AppEvents.listener?.onPushToken(this@QualityWebView) }
            return true
        }

        @JavascriptInterface
        fun pushOpenSettings(): Boolean {
            if (!trustedPage) return false
            post { PushPermission.openSettings(context) }
            return true
        }
    }

    private companion object {
        const val MAX_TEXT_ZOOM = 150
    }
}
