// Stand-in for the phone's host (not part of the app): the Application that Robolectric runs the app
// in (named in src/test/resources/robolectric.properties). Each start gets a fresh in-memory
// AndroidKeyStore, and androidx.startup's InitializationProvider is started here because Robolectric
// does not start manifest content providers (so ProcessLifecycleOwner and EmojiCompat initialize).
// The camera stand-in is installed before the app first asks for the camera.
package com.openai.codexremote.stubs

import android.app.Application
import androidx.startup.InitializationProvider
import java.security.Security
import org.robolectric.Robolectric

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        CameraStandIn.install()
    }
}
