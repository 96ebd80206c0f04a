// Hotwire Native stand-in (not served here): a WebView with JavaScript on.
package dev.hotwire.core.turbo.webview

import android.content.Context
import android.webkit.WebView

open class HotwireWebView(context: Context) : WebView(context) {
    init { settings.javaScriptEnabled = true }
}
