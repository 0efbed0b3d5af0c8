/*
 * Binds one Router singleton that overrides nothing from its interface.
 */
package navigation

import com.valnebex.unily.Router
import org.kodein.di.DI
import org.kodein.di.bindSingleton

fun navigationModule() = DI.Module("navigation") {
    bindSingleton<Router> { object : Router {} }
}
