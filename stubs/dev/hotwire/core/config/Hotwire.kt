// Hotwire Native stand-in (not served here): the factory of the session's WebView.
package dev.hotwire.core.config

import android.content.Context
import dev.hotwire.core.turbo.webview.HotwireWebView

object Hotwire {
    val config = Config()

    class Config {
        var makeCustomWebView: (Context) -> HotwireWebView = ::HotwireWebView
    }
}
