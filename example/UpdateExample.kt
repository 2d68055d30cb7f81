/*
 * Runs the updater module through one whole update on Robolectric's emulated device and prints
 * what each call returns. It first gives the installed app the update APK's signer. It then starts
 * a download with that APK's SHA-256 and size, and moves the download service's record from
 * running to successful, copying the APK to the path the module asked for. The install is called
 * twice: first while the app may not install packages, which opens a settings screen, then once
 * that is allowed, which opens the package installer. The run ends by cancelling and reading the
 * state again.
 */
package com.alranor.doctorappupdater

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/**
 * The app's host for DoctorAppUpdater, as its Expo runtime would be, on Robolectric's phone: it
 * downloads the update APK that the build made and installs it, printing each result.
 * Run with: mvn test -Dtest=UpdateExample
 */
@RunWith(RobolectricTestRunner::class)
class UpdateExample {
  @Test
  fun run() {
    val host = startUpdater()
    val apk = File("target/update/update.apk")
    // The module compares the update's signer with the installed app's, so without this the
    // install stops with ERR_UPDATE_SIGNER_MISMATCH.
    signInstalledAppLike(apk)
    // Prints the call's result and returns it; functions that return Unit print null.
    fun call(name: String, vararg args: Any?) = host.callAsync("DoctorAppUpdater", name, *args).also { println("$name: $it") }

    // Arguments in JavaScript's order: URL, the host the URL must have, hex SHA-256, size in
    // bytes, version name and build number, with numbers as Double; build 2.0 equals the APK's own
    // version code, as the tests show.
    call("beginDownloadAsync", "https://updates.example.com/doctor.apk", "updates.example.com", sha256Of(apk), apk.length().toDouble(), "2.1 beta", 2.0)
    playDownload(DownloadManager.STATUS_RUNNING, bytes = 1024)
    call("getDownloadStateAsync")
    playDownload(DownloadManager.STATUS_SUCCESSFUL, apk = apk)
    call("getDownloadStateAsync")
    call("canRequestPackageInstallsAsync")
    // Installs are not yet allowed, so this returns nothing and opens the screen for allowing
    // installs from this app.
    call("installDownloadedUpdateAsync")
    println("opened: ${shadowOf(application).nextStartedActivity}")
    // The user allows installs from this app in the settings screen.
    shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
    call("installDownloadedUpdateAsync")
    println("opened: ${shadowOf(application).nextStartedActivity.let { "${it.action} ${it.data} ${it.type}" }}")
    // Removes the request and the written file, so the next state reads idle.
    call("cancelDownloadAsync")
    call("getDownloadStateAsync")
  }
}

/**
 * A getter, so each use sees the application Robolectric made for the current run.
 */
val application: Application get() = RuntimeEnvironment.getApplication()

/** Loads the module into a new AppContext, as the app's Expo runtime does. */
fun startUpdater() = AppContext(application).apply { registerModule(DoctorAppUpdaterModule()) }

/** Marks the installed app as signed by the key that signed [apk]. */
fun signInstalledAppLike(apk: File) {
  val packageManager = application.packageManager
  // The !! stops the run if the file can't be parsed as an APK.
  shadowOf(packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo =
    packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
}

/** Plays the system's download service for the module's download: its status, and the file once written. */
fun playDownload(status: Int, bytes: Long = 0, apk: File? = null) = shadowOf(
  shadowOf(application.getSystemService(DownloadManager::class.java))
    .getRequest(application.getSharedPreferences("doctor_app_updater", Context.MODE_PRIVATE).getLong("download_id", -1L)),
).apply {
  setStatus(status)
  // Bytes so far are the whole file once an APK is given, so a finished download reports its full
  // size.
  setBytesSoFar(apk?.length() ?: bytes)
  // Writes the APK where the module asked the service to save it; overwrite lets later calls reuse
  // the same file name.
  apk?.copyTo(File(destination.path!!), overwrite = true)
}

/**
 * Gives 64 lowercase hex digits, the form the module checks against.
 */
fun sha256Of(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
