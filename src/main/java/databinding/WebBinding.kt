/*
 * Inflates the web layout with no parent and looks up its web view, version text and full-screen
 * container once, so a missing id fails at construction rather than on first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.valnebex.unily.R

class WebBinding(val root: View) {
    val webView = root.findViewById<WebView>(R.id.webView)!!
    val versionText = root.findViewById<TextView>(R.id.versionText)!!
    val fullscreenContainer = root.findViewById<FrameLayout>(R.id.fullscreenContainer)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = WebBinding(inflater.inflate(R.layout.web, null))
    }
}
