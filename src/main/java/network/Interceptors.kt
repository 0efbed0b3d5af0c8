/*
 * Provides two OkHttp interceptors. One fails a call with an IOException before sending anything
 * when the checker reports no connection. The other logs each request's method and URL, then the
 * response code.
 */
package network

import com.valnebex.unily.ConnectivityChecker
import logging.Logger
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ConnectivityInterceptor(private val connectivityChecker: ConnectivityChecker) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // An IOException reaches the caller as an ordinary network failure; StartTest expects
        // exactly this type.
        if (!connectivityChecker.isConnected()) throw IOException("No network connection")
        return chain.proceed(chain.request())
    }
}

class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Logger.debug("${request.method()} ${request.url()}")
        return chain.proceed(request).also { Logger.debug("${it.code()} ${request.url()}") }
    }
}
