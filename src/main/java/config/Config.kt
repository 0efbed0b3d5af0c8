/*
 * Runs the start-up fetch. ConfigController gets a client code, through the prompt when none is
 * stored. ConfigLoader then adds the request headers, and ConfigSync asks the server, fills in
 * defaults and saves the result. On success the web screen opens with the configuration and the
 * launch intent's data, and the launching activity finishes. On failure the prompt asks again and
 * fetches again.
 */
package config

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import client.ClientCodePrompt
import com.valnebex.unily.ClientCodeStore
import com.valnebex.unily.ClientConfiguration
import com.valnebex.unily.ClientConfigurationApi
import com.valnebex.unily.ConfigDefaults
import com.valnebex.unily.R
import com.valnebex.unily.RequestHeaders
import com.valnebex.unily.SettingsStore
import com.valnebex.unily.WebScreenActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import progress.ProgressHandler
import retrofit2.HttpException

class ConfigCache

class ConfigLoader(val requestHeaders: RequestHeaders) {
    /**
     * Headers are built on each call, so they carry the client code stored at that moment.
     */
    fun load(configSync: ConfigSync): Single<ClientConfiguration> = configSync.fetch(requestHeaders.headers())
}

/** Fetches the stored client code's configuration, completes it with the defaults and keeps it. */
class ConfigSync(
    val clientCodeStore: ClientCodeStore,
    val api: ClientConfigurationApi,
    val defaults: ConfigDefaults,
    val settingsStore: SettingsStore
) {
    fun fetch(headers: Map<String, String>): Single<ClientConfiguration> =
        api.configuration(clientCodeStore.clientCode, headers)
            .map(defaults::complete)
            .doOnSuccess { settingsStore.clientConfiguration = it }
}

/** The start: the client code, then its configuration, then the web screen. */
class ConfigController(
    val activity: FragmentActivity,
    val configLoader: ConfigLoader,
    val configSync: ConfigSync,
    val progressHandler: ProgressHandler
) {
    private val prompt = ClientCodePrompt(activity, configSync.clientCodeStore)

    /**
     * With an empty stored code, the prompt stores one first and then calls fetch.
     */
    fun start() = if (configSync.clientCodeStore.clientCode.isEmpty()) prompt.ask(null, ::fetch) else fetch()

    private fun fetch() {
        // The progress shown here is hidden by doFinally after success and failure alike.
        progressHandler.show(activity)
        configLoader.load(configSync)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(progressHandler::hide)
            .subscribe({ configuration ->
                activity.startActivity(WebScreenActivity.createIntent(activity, configuration, activity.intent.data))
                activity.finish()
            }, { error ->
                val unknown = error is HttpException && error.code() == 404
                prompt.ask(activity.getString(if (unknown) R.string.unknown_client_code else R.string.config_failed), ::fetch)
            })
    }
}
