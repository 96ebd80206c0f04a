package kz.braleza.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import dev.hotwire.core.turbo.errors.VisitError
import dev.hotwire.core.turbo.errors.WebError
import dev.hotwire.core.turbo.webview.HotwireWebView
import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import dev.hotwire.navigation.fragments.HotwireWebFragment

@HotwireDestinationDeepLink(uri = "hotwire://fragment/web")
open class WebFragment : HotwireWebFragment() {

    private val handler = Handler(Looper.getMainLooper())
    private var progressView: View? = null

    /** Новый WebView сразу пересчитывает доверие к своей странице. */
    override fun onWebViewAttached(webView: HotwireWebView) {
        super.onWebViewAttached(webView)
        (webView as? QualityWebView)?.refreshTrust()
    }

    /** После загрузки страницы пересчитать доверие к её URL. */
    override fun onColdBootPageCompleted(location: String) {
        super.onColdBootPageCompleted(location)
        (navigator.session.webView as? QualityWebView)?.refreshTrust()
    }

    // Если за VISIT_TIMEOUT_MS не пришло ни отрисованной страницы, ни ошибки —
    // показать экран ошибки по таймауту.
    private val visitTimeout = Runnable {
        // The view may already be gone when the runnable fires, and then no error screen is shown.
        if (view != null) onVisitErrorReceived(location, WebError.Timeout)
    }

    // Номер текущего визита и флаг старта загрузки страницы:
    // по ним сверяется первый кадр.
    private var visitSerial = 0
    private var pageStarted = false

    /** Номер визита, если страница уже начала грузиться, иначе null. */
    fun firstFrameTicket(): Int? = if (view != null && pageStarted) visitSerial else null

    /**
     * Запускает таймаут визита. Если WebView сессии показывает другой
     * документ, сессия сбрасывается.
     */
    override fun onVisitStarted(location: String) {
        super.onVisitStarted(location)
        // Bumping the serial voids tickets from earlier visits, so their late first frames are
        // ignored.
        pageStarted = false
        visitSerial++
        handler.removeCallbacks(visitTimeout)
        // Only one timeout is ever pending, and a new visit restarts the 15 seconds.
        handler.postDelayed(visitTimeout, VISIT_TIMEOUT_MS)

        val session = navigator.session
        // A reset happens only when the session is ready and its WebView holds a different
        // document.
        if (session.isReady && !AppConfig.sameDocument(session.webView.url, location)) {
            session.reset()
        }
    }

    override fun onVisitRendered(location: String) {
        super.onVisitRendered(location)
        handler.removeCallbacks(visitTimeout)
        (activity as? MainActivity)?.onPageShown("rendered")
    }

    override fun onVisitErrorReceived(location: String, error: VisitError) {
        // The timeout is cancelled first, so it cannot report a second error for this visit.
        handler.removeCallbacks(visitTimeout)
        super.onVisitErrorReceived(location, error)
        (activity as? MainActivity)?.onPageShown("error")
    }

    override fun onColdBootPageStarted(location: String) {
        super.onColdBootPageStarted(location)
        pageStarted = true
    }

    fun onFirstFrame(ticket: Int) {
        // A ticket from an older visit, or a call after the view is destroyed, changes nothing.
        if (view == null || ticket != visitSerial) return
        handler.removeCallbacks(visitTimeout)
        // Страница нарисовала первый кадр — заглушку прогресса прячем.
        progressView?.visibility = View.INVISIBLE
        (activity as? MainActivity)?.onPageShown("first-frame")
    }

    /** Повтор из экрана ошибки: полная перезагрузка страницы. */
    private fun retryFromErrorView() {
        refresh(true)
    }

    /** Переход по адресу, выбранному на экране ошибки. */
    private fun routeLocation(location: String) {
        navigator.route(location)
    }

    override fun createErrorView(error: VisitError): View =
        // Свой экран для любой ошибки визита.
        OfflinePageView(requireContext(), ::retryFromErrorView, ::routeLocation)

    /** Заглушка нейтрального цвета, пока страница грузится. */
    override fun createProgressView(location: String): View {
        val placeholder = View(requireContext()).apply {
            setBackgroundColor(context.getColor(R.color.q_bg_surface))
        }
        progressView = placeholder
        return placeholder
    }

    /** Тулбар навигации не показываем. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarForNavigation()?.visibility = View.GONE
    }

    override fun onDestroyView() {
        handler.removeCallbacks(visitTimeout)
        // Dropping the reference stops onFirstFrame from touching a placeholder from a destroyed
        // view.
        progressView = null
        super.onDestroyView()
    }

    private companion object {
        const val VISIT_TIMEOUT_MS = 15_000L
    }
}
