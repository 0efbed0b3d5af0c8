// Stand-in for the configuration server, which can't be had here: HTTPS on this machine with keystore.p12
// (password "changeit", which also serves runs and tests as their trust store), answering
// GET /api/configuration/{clientCode} with that client's entry in clients.json, and 404 for a code it lacks.
package configserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ConfigServer {
    private val folder = File("stubs/configserver")
    private val password = "changeit".toCharArray()

    fun start(): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply { File(folder, "keystore.p12").inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        val clients = JSONObject(File(folder, "clients.json").readText())
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/configuration/") { exchange ->
                val client = clients.optJSONObject(exchange.requestURI.path.substringAfterLast('/'))
                val body = (client ?: JSONObject()).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (client == null) 404 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
