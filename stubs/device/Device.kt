// Stands in for the phone the app runs on (the host's part, done by the start and by tests that run
// the app under Robolectric): an arm64-v8a device whose native library dir holds the stand-in for
// the native library that `NativeTagFix` loads, with the keystore stand-in and the site stand-in
// server.
package dev.synevan.device

import android.app.Application
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import dev.synevan.server.StandInServer
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Device {
    /** What stubs/setup made: target/stubs of the checkout the JVM runs in. */
    val stubs: File = File("target/stubs").absoluteFile

    fun prepare(app: Application) {
        // The runtime index offers host packages for arm64-v8a only, as the phone's ABI.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        app.applicationInfo.nativeLibraryDir = File(stubs, "native").absolutePath
        AndroidKeyStoreStandIn.register()
        StandInServer.ensureStarted(stubs)
    }

    /**
     * The phone's package manager reads a signed APK's info, label and signature included.
     * Robolectric's can't verify a v1 signature, so the device registers what the phone would read.
     */
    fun readsSignedApk(app: Application, apk: File) {
        val info = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_META_DATA) ?: return
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, info)
    }
}
