/*
 * Prepares libbox for use by resolving and creating its base, working and temp directories,
 * setting its locale, then passing those paths to Libbox.setup and returning them.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.util.Locale

object AndroidSingBoxLibboxBootstrap {

    fun initialize(appContext: Context): AndroidSingBoxLibboxEnvironment {
        val environment = AndroidSingBoxLibboxEnvironmentResolver.resolve(appContext)
        // Turns a language tag such as en-US into en_US by replacing every hyphen.
        val localeTag = Locale.getDefault().toLanguageTag().replace("-", "_")
        Libbox.setLocale(localeTag)

        val setupOptions = SetupOptions().apply {
            basePath = environment.basePath
            workingPath = environment.workingPath
            tempPath = environment.tempPath
            fixAndroidStack = true
        }
        Libbox.setup(setupOptions)
        return environment
    }
}
