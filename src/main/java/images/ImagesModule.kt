/*
 * Registers a Kodein factory that builds a new image-upload view model on each request, taking a
 * WebScreenActivity argument it ignores and resolving the media files from the graph.
 */
package images

import com.valnebex.unily.WebScreenActivity
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance
import webscreen.ImageUploadViewModel

fun imagesModule() = DI.Module("images") {
    bind<ImageUploadViewModel>() with factory { _: WebScreenActivity -> ImageUploadViewModel(instance()) }
}
