package tech.elrerex.android

import tech.elrerex.android.testing.StandIn

/**
 * Robolectric's application for the tests (robolectric.properties): sets the setting that points
 * the app at this machine (elrerex.backend.url) to the backend stand-in, unless the run gives one,
 * then starts the app as it is.
 */
class TestElreRexAndroidApp : ElreRexAndroidApp() {
    override fun onCreate() {
        if (System.getProperty(BACKEND_URL_PROPERTY).isNullOrBlank()) {
            System.setProperty(BACKEND_URL_PROPERTY, StandIn.baseUrl)
        }
        super.onCreate()
    }

    private companion object {
        const val BACKEND_URL_PROPERTY = "elrerex.backend.url"
    }
}
