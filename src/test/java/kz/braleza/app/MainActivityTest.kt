/*
 * Robolectric tests drive MainActivity end to end. Each test builds the activity and reaches the
 * WebFragment's QualityWebView and its QualityAppBridge interface through shadows. Page loads are
 * simulated by calling the WebViewClient callbacks by hand. Assertions read the overlay, the last
 * evaluated JavaScript, started intents and MainActivity's log lines. The helpers are getters, so
 * every read sees the current fragment and view.
 */
package kz.braleza.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ClipboardManager
import android.content.Intent
import android.content.Intent.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.HapticFeedbackConstants.*
import android.view.View
import android.view.ViewGroup
import kz.braleza.app.AppConfig.START_URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    private val fragment get() = activity.fragmentManager.fragments[0] as WebFragment
    private val webView get() = fragment.navigator.session.webView as QualityWebView
    private val web get() = shadowOf(webView)
    private val bridge get() = web.getJavascriptInterface("QualityAppBridge") as QualityWebView.Bridge
    /**
     * Child 0 is the WebView and child 1 is the overlay the fragment shows, or null when none is
     * shown.
     */
    private val overlay get() = (webView.parent as ViewGroup).getChildAt(1)
    private val sent get() = web.lastEvaluatedJavascript

    /**
     * Advances the main looper clock so posted and delayed work, such as animation-frame posts and
     * visit timeouts, runs.
     */
    private fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun shown(reason: String) = ShadowLog.getLogsForTag("MainActivity").any { it.msg.endsWith(reason) }
    private fun route(url: String) = fragment.navigator.route(url)
    private fun fail() = web.webViewClient.onReceivedError(webView, -2, "", "")
    private fun click(button: Int) = (overlay as OfflinePageView).getChildAt(button).performClick()
    /**
     * Loads the start page first so the bridge sees an own-site URL, then idles so posted work
     * runs before asserting.
     */
    private fun <T> call(action: QualityWebView.Bridge.() -> T) = load().let { bridge.action() }.also { idle() }
    private fun load(url: String = START_URL) {
        route(url)
        // Both callbacks are needed, because the stub marks the session ready and drops the
        // placeholder only in onPageFinished.
        web.webViewClient.run { onPageStarted(webView, url, null); onPageFinished(webView, url) }
    }

    @Test
    @Config(fontScale = 2f)
    fun startOpensTheStartAddress() {
        assertTrue(webView.url == START_URL && webView.settings.textZoom == 150 && !webView.settings.allowFileAccess)
        // Before any page finishes, the progress placeholder is shown in the surface colour.
        assertEquals(activity.getColor(R.color.q_bg_surface), (overlay!!.background as ColorDrawable).color)
        assertEquals(View.GONE, fragment.toolbarForNavigation()!!.visibility)
    }

    @Test
    fun renderedPageDropsThePlaceholder() {
        load()
        assertTrue(overlay == null && shown("rendered"))
    }

    @Test
    fun failedPageOffersRetryAndHome() {
        route("https://braleza.kz/a")
        fail()
        click(1)
        // Retry reloads the failed address and removes the offline view.
        assertTrue(webView.url == "https://braleza.kz/a" && overlay !is OfflinePageView)
        fail()
        click(2)
        assertEquals(START_URL, webView.url)
    }

    @Test
    fun visitTimesOutUnlessRenderedInTime() {
        load()
        // A finished visit must not time out later, while an unfinished one shows the offline view
        // and logs error after 15 s.
        idle(15_000)
        assertNull(overlay)
        route("https://braleza.kz/a")
        idle(15_000)
        assertTrue(overlay is OfflinePageView && shown("error"))
    }

    @Test
    fun visitToAnotherDocumentResetsTheSession() {
        load()
        // Only the fragment differs, so the session stays ready; a different document resets it.
        route("$START_URL#top")
        assertTrue(fragment.navigator.session.isReady)
        route("https://braleza.kz/a")
        assertFalse(fragment.navigator.session.isReady)
    }

    @Test
    fun copyPutsTextOnTheClipboard() {
        call { copy("hi") }
        assertEquals("hi", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun hapticReachesTheView() {
        // An unknown kind falls back to CLOCK_TICK.
        for ((kind, feedback) in mapOf("confirm" to CONFIRM, "reject" to REJECT, "x" to CLOCK_TICK)) {
            call { haptic(kind) }
            assertEquals(feedback, web.lastHapticFeedbackPerformed())
        }
    }

    @Test
    fun shareOpensAChooserWithoutBlankParts() {
        // Blank parts are dropped: text " " leaves only the URL b, while a and b are joined by a
        // newline.
        for ((text, sheet) in mapOf("a" to "a\nb", " " to "b")) {
            call { share("T", text, "b") }
            val send = app.nextStartedActivity.getParcelableExtra(EXTRA_INTENT, Intent::class.java)!!
            assertEquals("$ACTION_SEND T $sheet", "${send.action} ${send.getStringExtra(EXTRA_TITLE)} ${send.getStringExtra(EXTRA_TEXT)}")
        }
    }

    @Test
    fun pushRequestAsksThenSendsTheAnswer() {
        assertEquals("denied", call { pushStatus() })
        call { pushRequest() }
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        app.grantPermissions(POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(1, arrayOf(POST_NOTIFICATIONS), intArrayOf(0))
        assertTrue(sent.endsWith("\"quality:push-permission\", {detail: \"granted\"}))"))
    }

    @Test
    fun pushTokenIsTheSameEachTime() {
        call { pushToken() }
        val first = sent
        call { pushToken() }
        // The stub keeps its token in shared preferences, so the second call repeats the first.
        assertTrue(first.contains("\"quality:push-token\", {detail: \"") && first == sent)
    }

    @Test
    fun pushSettingsOpenForThisPackage() {
        call { pushOpenSettings() }
        assertEquals("kz.braleza.app", app.nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun googleSignInAnswersATokenWithTheNonce() {
        // A blank client id or an empty nonce returns false and sends nothing.
        assertFalse(call { googleSignIn(" ", "n") || googleSignIn("c", "") } || sent != null)
        call { googleSignIn("c", "n") }
        // Takes the JWT payload, the middle dot-separated part, and decodes it.
        val token = sent.substringAfter("\"quality:google-sign-in\", {detail: \"").split('.')[1]
        assertEquals("{\"aud\":\"c\",\"nonce\":\"n\"}", String(Base64.decode(token, Base64.URL_SAFE)))
    }

    @Test
    fun firstFrameHidesThePlaceholderOfItsOwnVisit() {
        route("https://braleza.kz/a")
        web.webViewClient.onPageStarted(webView, "", null)
        // This ticket belongs to visit a and is used after visit b has started, so it must not
        // hide b's placeholder.
        val stale = fragment.firstFrameTicket()!!
        route("https://braleza.kz/b")
        fragment.onFirstFrame(stale)
        assertEquals(View.VISIBLE, overlay!!.visibility)
        web.webViewClient.onPageStarted(webView, "", null)
        bridge.firstFrame()
        // Needed because MainActivity hands the ticket back on the next animation frame.
        idle()
        assertTrue(overlay!!.visibility == View.INVISIBLE && shown("first-frame"))
    }

    @Test
    fun backGoesBackInThePageWhileItCan() {
        call { setCanGoBackInPage(true) }
        activity.onBackPressed()
        // While the page can go back, back runs history.back() and the activity stays; once that
        // is false, super finishes it.
        assertTrue(sent == "history.back()" && !activity.isFinishing)
        call { setCanGoBackInPage(false) }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeServesOwnHttpsPagesOnly() {
        app.grantPermissions(POST_NOTIFICATIONS)
        // An https subdomain passes, while plain http and a lookalike host without the dot fail.
        for ((url, open) in mapOf("https://a.braleza.kz/" to true, "http://braleza.kz/" to false, "https://xbraleza.kz/" to false)) {
            load(url)
            assertEquals(url, open, bridge.copy("x"))
        }
        with(bridge) {
            // The loop ends on the lookalike host, so every bridge call here is refused.
            assertFalse(haptic("x") || share("t", "x", "u") || googleSignIn("c", "n") || pushRequest() || pushToken() || pushOpenSettings())
            assertEquals("denied", pushStatus())
            firstFrame()
            setCanGoBackInPage(true)
        }
        idle()
        // Refused calls leave no JavaScript sent and no activity started.
        assertNull(sent ?: app.nextStartedActivity)
        assertFalse(webView.canGoBackInPage || shown("first-frame"))
    }
}
