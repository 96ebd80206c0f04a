/*
 * Builds a vertical panel on the surface colour with the offline message, a Retry button that
 * calls retry, and a Home button that routes to the start address.
 */
package kz.braleza.app

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class OfflinePageView(
    context: Context,
    retry: () -> Unit,
    route: (String) -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.q_bg_surface))
        addView(TextView(context).apply { setText(R.string.offline_message) })
        button(R.string.offline_retry, retry)
        button(R.string.offline_home) { route(AppConfig.START_URL) }
    }

    /**
     * Children are added in order, so the text is child 0, Retry is 1 and Home is 2, which the
     * tests click by index.
     */
    private fun button(text: Int, onClick: () -> Unit) = addView(Button(context).apply {
        setText(text)
        setOnClickListener { onClick() }
    })
}
