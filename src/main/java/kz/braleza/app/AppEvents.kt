/*
 * One static slot routes web-view events to a single receiver, which MainActivity fills in
 * onCreate and clears in onDestroy.
 */
package kz.braleza.app

object AppEvents {
    var listener: Listener? = null

    interface Listener {
        fun onFirstFrame(webView: QualityWebView)
        fun onBackStateChanged(webView: QualityWebView)
        fun onGoogleSignIn(webView: QualityWebView, serverClientId: String, nonce: String)
        fun onPushRequest(webView: QualityWebView)
        fun onPushToken(webView: QualityWebView)
    }
}
