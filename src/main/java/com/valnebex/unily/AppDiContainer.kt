/*
 * Builds the app's single Kodein dependency graph from the Application and hands it out through a
 * process-wide holder. The init block first creates shared collaborators as local values:
 * preferences, Moshi, the settings store, the certificate pinner, the HTTP cache, the notification
 * presenter and the media helpers. It then binds them, so many bindings hand back the same object
 * captured in the closure. Activity-bound helpers such as bridges, the navigator and the config
 * controller are factories that take the activity and build a new object on each retrieval.
 */
package com.valnebex.unily

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.webkit.CookieManager
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import badges.NotificationStatus
import bridge.ClipboardBridge
import bridge.DeviceBridge
import bridge.DialogBridge
import bridge.DownloadBridge
import bridge.ImageBridge
import bridge.PushBridge
import bridge.ShareBridge
import bridge.StorageBridge
import client.ClientCodePrompt
import com.valnebex.unily.analytics.webapp.analyticsModule
import com.valnebex.unily.push.firebase.FirebasePushModule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import config.ConfigCache
import config.ConfigController
import config.ConfigLoader
import config.ConfigSync
import files.DownloadRequest
import files.FileDownload
import images.imagesModule
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler as RxScheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import media.ImageCompressor
import media.ImageResizer
import media.ImageStore
import media.MediaFiles
import media.MediaPicker
import navigation.navigationModule
import network.ConnectivityInterceptor
import network.NetworkInterceptor
import notifications.MessageHandler
import notifications.NotificationDisplay
import notifications.NotificationIcons
import notifications.NotificationIntents
import notifications.NotificationPresenter
import notifications.NotificationSettings
import notifications.NotificationStyle
import notifications.PushTokenHandler
import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.jetbrains.anko.connectivityManager
import org.kodein.di.DI
import org.kodein.di.android.x.androidXModule
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton
import preferences.sharedPreference
import progress.ProgressHandler
import push.pushModule
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import session.SessionManager
import tools.ToolConfig
import tools.ToolHandler
import tools.ToolLauncher
import tools.ToolRegistry
import tracking.Tracker
import web.AppContext
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * ctx stays referenced for the container's life and is read by the private helpers, for
 * preferences, connectivity and the client code delegate.
 */
class AppDiContainer(val ctx: Application) {

    /**
     * Fixed brand passed to BrandConfig.forBrand when BrandConfig is bound.
     */
    private val brand = Brand.BRANDED

    /**
     * Assigned once at the end of init; getDi returns this same graph for as long as the container
     * lives.
     */
    private val di: DI

    companion object {

        /**
         * Holds the container between calls to get; it is null until the first get or an explicit
         * setInstance.
         */
        private var instance: AppDiContainer? = null

        /**
         * Creates the container on the first call and returns its graph; later calls ignore the
         * passed context. Example: get(appA) and then get(appB) both return the graph built from
         * appA.
         */
        fun get(context: Application): DI {
            require((context as Any) !is Activity) { "Only pass in an Application or Service context" }

            if (instanceOrNull() == null) {
                setInstance(AppDiContainer(context))
            }
            // The non-null assertion relies on the branch above having stored a container when
            // none was held.
            return instanceOrNull()!!.getDi()
        }

        fun instanceOrNull(): AppDiContainer? {
            return instance
        }

        /**
         * Replaces the held container, so later calls to get return the new container's graph
         * instead of building one.
         */
        fun setInstance(instance: AppDiContainer) {
            AppDiContainer.instance = instance
        }

        /**
         * Pinning and 30-second connect, read and write timeouts are always set. The disk cache
         * and both interceptors are attached only when debug is true, so with the false that
         * configRetrofit passes, the built client has pinning and timeouts only.
         */
        fun configureClient(
            cache: Cache,
            connectivityChecker: ConnectivityChecker,
            certificatePinner: CertificatePinner,
            debug: Boolean
        ) = OkHttpClient.Builder().apply {
            certificatePinner(certificatePinner)
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            if (debug) {
                cache(cache)
                addNetworkInterceptor(NetworkInterceptor())
                addInterceptor(ConnectivityInterceptor(connectivityChecker))
            }

        }


    }

    init {
        // Anonymous implementations relying on the interfaces' own members. One instance is shared
        // by NotificationIntents, MediaFiles, Navigator and the ActivityProvider binding.
        val activityProvider = object : ActivityProvider {}
        val router = object : Router {}

        di = DI {

            import(androidXModule(ctx))


            /* ****** INFRASTRUCTURE */
            bind<ContentResolver>() with singleton { ctx.contentResolver }

            val mainScheduler = AndroidSchedulers.mainThread()
            val pushMessageHandler = PushMessageHandler()
            val clientCodeStore = getClientCodeStore()
            val navigatorHost = NavigatorHost()
            // One MediaFiles instance backs both the MediaFiles binding and the MediaPicker built
            // from it.
            val mediaFiles = MediaFiles(activityProvider, ctx)
            val certificatePinner = CertificatePins().create()
            val appId = getAppId()
            val appIdentity = AppIdentity(clientCodeStore, appId)
            val deviceInfo = DeviceInfo(ctx)
            val connectivityChecker = getConnectivityChecker()
            // The maximum size is 20971520 bytes, that is 20 × 1024 × 1024.
            val cache = Cache(File(ctx.cacheDir, "okcache"), 20971520L)
            val notificationPresenter = NotificationPresenter(
                ctx,
                NotificationIntents(ctx, router),
                NotificationStyle,
                NotificationIcons
            )
            val notificationDisplay = NotificationDisplay(notificationPresenter)
            // getPreferences picks encrypted or plain storage here. settingsStore, and everything
            // that reads settings through it, uses whichever store was picked.
            val preferences = getPreferences(ctx)
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val settingsStore = SettingsStore(preferences, moshi)


            /* ****** PUSH NOTIFICATIONS */
            val firebaseModule = FirebasePushModule()
            // Both lambdas are suppliers that return the same settingsStore each time they are
            // called. The push module and NotificationSettings receive these suppliers rather than
            // the store itself.
            val pushSettings = { settingsStore }
            val notificationSettingsSource = { settingsStore }
            import(
                firebaseModule.createModule(
                    ctx,
                    pushMessageHandler,
                    pushSettings,
                    notificationDisplay,
                    PushTokenHandler()
                )
            )

            bind<SessionManager>() with singleton { SessionManager() }

            val notificationSettings = NotificationSettings(notificationSettingsSource)

            // This is the same pinner object the config Retrofit client is built with, so pins
            // injected elsewhere match those on config requests.
            bind<CertificatePinner>() with instance(certificatePinner)

            val progressHandler = ProgressHandler(ctx)
            bind<ProgressHandler>() with singleton { progressHandler }

            // Each retrieval with an activity builds a new Navigator for that activity. The host,
            // router and progress handler passed in stay the shared instances.
            bind<Navigation>() with factory { activity: Activity ->
                getNavigator(activity, navigatorHost, router, progressHandler)
            }

            bind<Cache>() with instance(cache)

            // Retrofit requires a base URL ending in "/", and paths declared in
            // ClientConfigurationApi resolve under /api/ on apiHost(). The client comes from
            // configureClient with debug false.
            val configRetrofit = Retrofit.Builder()
                .baseUrl("https://" + apiHost() + "/api/")
                .client(configureClient(cache, connectivityChecker, certificatePinner, false).build())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()

            // There are two RxScheduler bindings. The untagged one resolves to the main thread,
            // while the "BACKGROUND_SCHEDULER" tag resolves to the io pool, so callers must pass
            // that tag to get background work.
            bind<RxScheduler>() with instance(mainScheduler)
            bind<RxScheduler>(tag = "BACKGROUND_SCHEDULER") with singleton { Schedulers.io() }

            bind<PageLoader>() with factory { request: PageRequest -> PageLoader(request) }
            bind<UrlResolver>() with singleton { UrlResolver() }
            bind<ActivityProvider>() with singleton { activityProvider }
            bind<ConnectivityChecker>() with singleton { connectivityChecker }
            bind<ClientCodeStore>() with singleton { clientCodeStore }
            bind<AppIdentity>() with singleton { appIdentity }
            bind<Scheduler>() with singleton { getScheduler() }
            bind<MessageHandler>() with singleton { pushMessageHandler }
            bind<NotificationPresenter>() with singleton { notificationPresenter }
            bind<NotificationSettings>() with singleton { notificationSettings }
            bind<App.LifecycleTracker>() with singleton { App.LifecycleTracker() }
            bind<MediaFiles>() with singleton { mediaFiles }

            val mediaPicker = MediaPicker(mediaFiles)
            bind<MediaPicker>() with singleton { mediaPicker }

            val imageCompressor = ImageCompressor(ctx, 85)
            bind<ImageCompressor>() with singleton { imageCompressor }

            val imageResizer = ImageResizer(ctx, 1200)
            bind<ImageResizer>() with singleton { imageResizer }

            val imageStore = ImageStore(ctx)
            bind<ImageStore>() with singleton { imageStore }

            val requestHeaders = RequestHeaders(appIdentity, deviceInfo)
            // A provider runs its block on every retrieval, but this block returns the captured
            // object. Every retrieval therefore gets the same RequestHeaders that ConfigLoader
            // holds.
            bind<RequestHeaders>() with provider { requestHeaders }

            bind<DeviceInfo>() with singleton { deviceInfo }
            bind<HostController>() with instance(navigatorHost)
            bind<AppContext>() with instance(AppContext())

            // CookieManager.getInstance returns the WebView cookie manager singleton, so
            // CookieStore works on the same cookies WebViews send.
            val cookieManager = CookieManager.getInstance()
            bind<CookieStore>() with instance(CookieStore(cookieManager))

            bind<WebBinding>() with instance(WebBinding())
            bind<BrandConfig>() with instance(BrandConfig.forBrand(brand))
            bind<ConfigDefaults>() with instance(ConfigDefaults)
            bind<AppInfo>() with instance(AppInfo)
            // Built once with a NotificationManagerCompat for ctx and the shared connectivity
            // checker.
            bind<NotificationStatus>() with instance(
                NotificationStatus(NotificationManagerCompat.from(ctx), connectivityChecker)
            )

            // Callers pass the activity, its page and its launch data in one WebScreenViewModelParams.
            bind<WebScreenViewModel>() with factory { params: WebScreenViewModelParams -> WebScreenViewModel(params) }

            // One ConfigLoader and one ConfigSync serve every activity. They share requestHeaders,
            // clientCodeStore and settingsStore with the rest of the graph.
            val configLoader = ConfigLoader(requestHeaders)
            val configurationApi = configRetrofit.create(ClientConfigurationApi::class.java)
            val configSync = ConfigSync(clientCodeStore, configurationApi, ConfigDefaults, settingsStore)

            bind<PushBridge>() with factory { activity: FragmentActivity -> PushBridge(activity, pushMessageHandler) }

            // The activity argument is ignored, so any FragmentActivity yields the same loader.
            // Callers still have to supply one because this is a factory binding; the same holds
            // for ConfigSync below.
            bind<ConfigLoader>() with factory { _: FragmentActivity -> configLoader }

            bind<ConfigSync>() with factory { _: FragmentActivity -> configSync }

            // Builds a new controller per activity around the shared loader, sync and progress
            // handler.
            bind<ConfigController>() with factory { activity: FragmentActivity ->
                ConfigController(activity, configLoader, configSync, progressHandler)
            }

            bind<ConfigCache>() with instance(ConfigCache())

            // Each prompt gets its own activity but writes through the single shared
            // clientCodeStore.
            bind<ClientCodePrompt>() with factory { activity: FragmentActivity -> ClientCodePrompt(activity, clientCodeStore) }

            bind<ShareBridge>() with factory { activity: FragmentActivity -> ShareBridge(activity) }

            bind<DeviceBridge>() with instance(DeviceBridge)

            bind<DownloadBridge>() with factory { activity: FragmentActivity -> DownloadBridge(activity) }

            bind<ClipboardBridge>() with instance(ClipboardBridge())

            // Each ImageBridge gets its activity plus the shared compressor, resizer, store and
            // picker.
            bind<ImageBridge>() with factory { activity: FragmentActivity ->
                ImageBridge(activity, imageCompressor, imageResizer, imageStore, mediaPicker)
            }

            bind<LinkHandler>() with instance(LinkHandler())

            bind<ConfigBridge>() with factory { activity: FragmentActivity -> ConfigBridge(activity, configLoader) }

            bind<ToolRegistry>() with instance(ToolRegistry())
            bind<ToolConfig>() with instance(ToolConfig())

            bind<ToolHandler>() with factory { activity: FragmentActivity -> ToolHandler(activity) }

            bind<StorageBridge>() with instance(StorageBridge())

            bind<DialogBridge>() with factory { activity: FragmentActivity -> DialogBridge(activity) }

            bind<ToolLauncher>() with factory { activity: FragmentActivity -> ToolLauncher(activity) }

            bind<Moshi>() with singleton { moshi }
            bind<SettingsStore>() with singleton { settingsStore }
            bind<Tracker>() with singleton { Tracker() }
            bind<ViewModelProvider.Factory>() with singleton { AppViewModelFactory() }
            bind<TimeProvider>() with singleton { TimeProvider() }
            bind<NotificationManagerCompat>() with singleton { NotificationManagerCompat.from(ctx) }

            import(webModule())
            import(analyticsModule())
            import(pushModule())
            import(navigationModule())
            import(imagesModule())

            // Builds a new FileDownload for each DownloadRequest passed in.
            bind<FileDownload>() with factory { request: DownloadRequest -> FileDownload(request) }

            WebCookies(PreferenceManager.getDefaultSharedPreferences(ctx))
        }
    }

    fun getDi() = di

    private fun getClientCodeStore(): ClientCodeStore =
        object : ClientCodeStore {
            // Backed by the "client_code" entry through the sharedPreference delegate on ctx. The
            // same store object is bound as ClientCodeStore and also given to AppIdentity and
            // ConfigSync.
            override var clientCode: String by ctx.sharedPreference(
                key = "client_code",
                default = ""
            )
        }

    /**
     * The Scheduler binding is a singleton, so this runs on first resolution and the graph then
     * keeps that one DefaultScheduler.
     */
    private fun getScheduler(): Scheduler = DefaultScheduler()

    private fun getConnectivityChecker() = object : ConnectivityChecker {
        // Returns false when activeNetworkInfo is null, meaning no active network. Otherwise it
        // returns true while the network is connecting as well as when it is connected.
        override fun isConnected() = ctx.connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
    }

    private fun getNavigator(
        activity: Activity,
        navigatorHost: NavigatorHost,
        router: Router,
        progressHandler: ProgressHandler
    ) =
        Navigator(
            activity = activity,
            navigatorHost = navigatorHost,
            router = router,
            progressHandler = progressHandler
        )


    private fun getAppId() =
        "YOUR_APP_ID"

    /**
     * When EncryptionSupport.isSupported() is true, this uses EncryptedSharedPreferences in
     * "encrypted_prefs". That store has an AES256-GCM master key, AES256-SIV for preference keys
     * and AES256-GCM for values. Otherwise it falls back to the default preferences. The two
     * branches are separate stores, so data written through one is not read through the other.
     */
    private fun getPreferences(context: Context): SharedPreferences {

        return when {
            EncryptionSupport.isSupported() -> {
                EncryptedSharedPreferences.create(
                    context,
                    "encrypted_prefs",
                    MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }

            else -> PreferenceManager.getDefaultSharedPreferences(context)
        }
    }
}
