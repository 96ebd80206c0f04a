// Hotwire Native stand-in (not served here): the session's page loads drive the visits.
package dev.hotwire.navigation.fragments

import android.app.Fragment
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toolbar
import dev.hotwire.core.config.Hotwire
import dev.hotwire.core.turbo.errors.VisitError
import dev.hotwire.core.turbo.errors.WebError
import dev.hotwire.core.turbo.webview.HotwireWebView

open class HotwireWebFragment : Fragment() {

    lateinit var navigator: Navigator
    lateinit var location: String
    private var toolbar: Toolbar? = null
    private lateinit var page: FrameLayout
    private var failed = false

    /**
     * Throws NullPointerException when detached, whereas androidx Fragment.requireContext throws
     * IllegalStateException.
     */
    fun requireContext() = context!!

    fun toolbarForNavigation() = toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = Hotwire.config.makeCustomWebView(context)
        webView.webViewClient = Client()
        navigator = Navigator(Session(webView))
        toolbar = Toolbar(context)
        page = FrameLayout(context).apply { addView(webView) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(page, -1, -1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onWebViewAttached(navigator.session.webView)
        visit(arguments.getString("location")!!)
    }

    private fun visit(location: String) {
        this.location = location
        failed = false
        onVisitStarted(location)
        show(createProgressView(location))
        navigator.session.webView.loadUrl(location)
    }

    /**
     * displayProgress is ignored and a progress view is always shown, whereas Hotwire Native shows
     * it only when the argument is true.
     */
    fun refresh(displayProgress: Boolean) = visit(location)

    private fun show(overlay: View?) {
        if (page.childCount > 1) page.removeViewAt(1)
        overlay?.let(page::addView)
    }

    open fun onWebViewAttached(webView: HotwireWebView) {}

    open fun onVisitStarted(location: String) {}

    open fun onColdBootPageStarted(location: String) {}

    open fun onColdBootPageCompleted(location: String) {}

    open fun onVisitRendered(location: String) = show(null)

    open fun onVisitErrorReceived(location: String, error: VisitError) {
        failed = true
        show(createErrorView(error))
    }

    open fun createProgressView(location: String) = View(context)

    open fun createErrorView(error: VisitError) = View(context)

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = onColdBootPageStarted(location)

        override fun onPageFinished(view: WebView, url: String) {
            if (failed) return
            onColdBootPageCompleted(location)
            navigator.session.isReady = true
            onVisitRendered(location)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
            onVisitErrorReceived(location, WebError.Other(errorCode, description))
    }

    inner class Navigator(val session: Session) {
        /**
         * Always reloads this fragment's own WebView, whereas Hotwire Native's navigator routes by
         * path configuration to other destinations.
         */
        fun route(location: String) = visit(location)
    }
}

class Session(val webView: HotwireWebView) {
    var isReady = false

    fun reset() { isReady = false }
}
