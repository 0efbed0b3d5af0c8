package config

import androidx.fragment.app.FragmentActivity
import com.valnebex.unily.ClientCodeStore
import com.valnebex.unily.ClientConfigurationApi
import com.valnebex.unily.ConfigDefaults
import com.valnebex.unily.RequestHeaders
import com.valnebex.unily.SettingsStore
import progress.ProgressHandler

class ConfigCache

class ConfigLoader(val requestHeaders: RequestHeaders)

class ConfigSync(
    val clientCodeStore: ClientCodeStore,
    val api: ClientConfigurationApi,
    val defaults: ConfigDefaults,
    val settingsStore: SettingsStore
)

class ConfigController(
    val activity: FragmentActivity,
    val configLoader: ConfigLoader,
    val configSync: ConfigSync,
    val progressHandler: ProgressHandler
)
