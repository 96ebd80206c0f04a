/*
 * Hosts a WebFragment opened on the start address and receives web-view events through AppEvents.
 * Page requests for Google sign-in, push permission and push token are answered by dispatching a
 * CustomEvent named quality:<name> into the page, carrying a JSON-quoted string. Back presses run
 * history.back() in the page while the last reported state allows it; otherwise the activity
 * handles them. A push permission request keeps its web view until the result callback answers it.
 */
package kz.braleza.app

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.google.android.libraries.identity.googleid.GoogleSignIn
import com.google.firebase.messaging.FirebaseMessaging
import dev.hotwire.core.config.Hotwire
import org.json.JSONObject

class MainActivity : Activity(), AppEvents.Listener {

    private var backInPage: QualityWebView? = null
    private var pushAsker: QualityWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the fragment is committed, so the fragment's WebView is built as a
        // QualityWebView.
        Hotwire.config.makeCustomWebView = ::QualityWebView
        AppEvents.listener = this
        val fragment = WebFragment().apply { arguments = Bundle().apply { putString("location", AppConfig.START_URL) } }
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onDestroy() {
        AppEvents.listener = null
        super.onDestroy()
    }

    fun onPageShown(reason: String) {
        Log.i("MainActivity", "page shown: $reason")
        reportFullyDrawn()
    }

    /**
     * For name push-token and value abc this runs window.dispatchEvent(new
     * CustomEvent("quality:push-token", {detail: "abc"})), and JSONObject.quote escapes any quotes
     * inside the value.
     */
    private fun send(webView: WebView, name: String, value: String) = webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent(\"quality:$name\", {detail: ${JSONObject.quote(value)}}))",
        null,
    )

    override fun onFirstFrame(webView: QualityWebView) {
        val fragment = fragmentManager.fragments.filterIsInstance<WebFragment>()
            .find { it.navigator.session.webView === webView } ?: return
        val ticket = fragment.firstFrameTicket() ?: return
        webView.postOnAnimation { fragment.onFirstFrame(ticket) }
    }

    override fun onBackStateChanged(webView: QualityWebView) {
        backInPage = webView.takeIf { it.canGoBackInPage }
    }

    override fun onBackPressed() {
        // evaluateJavascript returns Unit, so the elvis branch runs only when backInPage is null.
        backInPage?.evaluateJavascript("history.back()", null) ?: super.onBackPressed()
    }

    override fun onGoogleSignIn(webView: QualityWebView, serverClientId: String, nonce: String) =
        send(webView, "google-sign-in", GoogleSignIn.idToken(serverClientId, nonce))

    override fun onPushRequest(webView: QualityWebView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PushPermission.status(this) != "granted") {
            pushAsker = webView
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        } else {
            sendPushStatus(webView)
        }
    }

    /**
     * Any result reports the live status, granted or not, because the request code and the grant
     * array are never read.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        pushAsker?.let(::sendPushStatus)
        pushAsker = null
    }

    private fun sendPushStatus(webView: WebView) = send(webView, "push-permission", PushPermission.status(this))

    override fun onPushToken(webView: QualityWebView) = send(webView, "push-token", FirebaseMessaging.token(this))
}
