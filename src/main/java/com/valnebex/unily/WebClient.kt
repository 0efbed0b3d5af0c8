/*
 * Adapts WebViewClient callbacks to a smaller listener. select wraps a listener in a new
 * WebViewClient that sorts load failures into connection, main-frame and HTTP errors. It also
 * cancels every SSL error before telling the listener, and leaves the choice of which URLs the app
 * takes over to intercept.
 */
package com.valnebex.unily

import android.net.http.SslError
import android.webkit.ClientCertRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

abstract class WebViewClientListener {
    open fun onSuccess(url: String) {}

    open fun onError(url: String) {}

    open fun onHttpError(url: String, statusCode: Int) {}

    open fun onConnectionError(url: String, errorCode: Int) {}

    open fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {}

    open fun onClientCertRequest(request: ClientCertRequest) {}

    /** Whether the app takes the navigation to url instead of the WebView. */
    open fun intercept(url: String) = false
}

class WebViewClientSelector(val cookieAccessor: CookieAccessor) {

    fun select(listener: WebViewClientListener): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            listener.intercept(request.url.toString())

        override fun onPageFinished(view: WebView, url: String) = listener.onSuccess(url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            val url = request.url.toString()
            when (error.errorCode) {
                // These four codes are network failures and are reported for any request,
                // sub-resources included. Other errors count only for the main frame, so a failed
                // image doesn't flag the page.
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT, ERROR_IO -> listener.onConnectionError(url, error.errorCode)
                else -> if (request.isForMainFrame) listener.onError(url)
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // HTTP errors on sub-resources are ignored; a 404 on the page itself reaches
            // onHttpError with 404.
            if (request.isForMainFrame) listener.onHttpError(request.url.toString(), response.statusCode)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The request is cancelled first, so the listener learns of an SSL error on a load
            // that has already been refused.
            handler.cancel()
            listener.onReceivedSslError(view, handler, error)
        }

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) =
            listener.onClientCertRequest(request)
    }
}
