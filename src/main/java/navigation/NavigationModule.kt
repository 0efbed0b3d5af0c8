package navigation

import com.valnebex.unily.Router
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

fun navigationModule() = DI.Module("navigation") {
    bind<Router>() with singleton { object : Router {} }
}
