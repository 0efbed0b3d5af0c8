/*
 * Declares an empty Kodein module named push with no bindings.
 */
package push

import org.kodein.di.DI

fun pushModule() = DI.Module("push") {}
