/*
 * Checks the updater module's rules through the same host and helpers as the example. JUnit makes
 * a new instance for each test, so each test gets a fresh AppContext. Tests call functions by name
 * with JavaScript-style values and move the download service's record by hand with playDownload.
 * They read failures as error codes through codeOf. Install checks use the files under
 * target/update and a text file written on the spot.
 */
package com.alranor.doctorappupdater

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.SigningInfo
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DoctorAppUpdaterModuleTest {
  private val host = startUpdater()
  private val update = File("target/update/update.apk")
  private val hash = sha256Of(update)
  private val size = update.length().toDouble()
  /**
   * Getters, so each read sees the service and package record of the current test.
   */
  private val downloads get() = shadowOf(application.getSystemService(DownloadManager::class.java))
  private val installedApp get() = shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)

  private fun call(function: String, vararg args: Any?) = host.callAsync("DoctorAppUpdater", function, *args)

  /**
   * build defaults to null, as when JavaScript leaves it undefined.
   */
  private fun begin(hash: String = this.hash, size: Double = this.size, version: String = "2.1 beta", build: Double? = null, url: String = URL) =
    call("beginDownloadAsync", url, "updates.example.com", hash, size, version, build) as Map<*, *>

  private fun state() = call("getDownloadStateAsync") as Map<*, *>

  /**
   * Returns null when the call succeeds and the code when it throws a CodedException; any other
   * exception still fails the test.
   */
  private fun codeOf(action: () -> Any?) = try {
    action()
    null
  } catch (error: CodedException) {
    error.code
  }

  /** Downloads [apk] as the given update and returns the code that installing it fails with. */
  private fun installCode(apk: File, hash: String = sha256Of(apk), size: Double = apk.length().toDouble(), version: String = "2.1 beta", build: Double? = null): String? {
    begin(hash, size, version, build)
    playDownload(DownloadManager.STATUS_SUCCESSFUL, apk = apk)
    return codeOf { call("installDownloadedUpdateAsync") }
  }

  @Test
  fun startsDownloadOfTheUpdate() {
    // The uppercase hash and host are still accepted. The version "2.1 beta/3" becomes
    // "2.1-beta-3" in the file name, since the space and the slash both turn into hyphens.
    val result = begin(hash.uppercase(), version = "2.1 beta/3", url = "https://UPDATES.example.com/doctor.apk")
    assertEquals(1, downloads.requestCount)
    val request = playDownload(DownloadManager.STATUS_PENDING)
    assertEquals("https://UPDATES.example.com/doctor.apk", request.uri.toString())
    assertEquals("application/vnd.android.package-archive", request.mimeType)
    assertTrue(request.destination.path!!.endsWith("/Download/updates/beibei-doctor-2.1-beta-3.apk"))
    // Before the service reports a total, totalBytes is the declared size.
    assertEquals(size, result["totalBytes"])
    assertEquals("pending", state()["status"])
  }

  @Test
  fun rejectsInvalidDownloads() {
    assertEquals("ERR_UPDATE_UNSAFE_URL", codeOf { begin(url = "http://updates.example.com/doctor.apk") })
    // The host must match exactly; a longer name that only starts with it is refused.
    assertEquals("ERR_UPDATE_UNSAFE_URL", codeOf { begin(url = "https://updates.example.com.evil.test/doctor.apk") })
    // drop(1) plus "g" keeps 64 characters but adds one that isn't hex.
    assertEquals("ERR_UPDATE_INVALID_HASH", codeOf { begin(hash = hash.drop(1) + "g") })
    assertEquals("ERR_UPDATE_INVALID_SIZE", codeOf { begin(size = 0.0) })
    // 500 MiB plus one byte is over the limit, and zero is below it.
    assertEquals("ERR_UPDATE_INVALID_SIZE", codeOf { begin(size = 500.0 * 1024 * 1024 + 1) })
    assertEquals("ERR_UPDATE_INVALID_VERSION", codeOf { begin(version = " ") })
    // A refused call enqueues nothing and leaves the state idle.
    assertEquals(0, downloads.requestCount)
    assertEquals("idle", state()["status"])
  }

  @Test
  fun reusesTheSameUnfinishedDownloadOnly() {
    begin()
    val first = playDownload(DownloadManager.STATUS_RUNNING, bytes = 100)
    // An unfinished download with the same hash, version and build is kept and reported rather
    // than requested again.
    assertEquals("downloading", begin()["status"])
    assertEquals(first.id, playDownload(DownloadManager.STATUS_FAILED).id)
    // After a failure, beginning again removes the old request and enqueues a new one, so exactly
    // one request remains.
    begin()
    assertNull(downloads.getRequest(first.id))
    assertEquals(1, downloads.requestCount)
    val second = playDownload(DownloadManager.STATUS_RUNNING)
    // A different build number counts as another update, so the running download is replaced.
    begin(build = 3.0)
    assertNull(downloads.getRequest(second.id))
  }

  @Test
  fun readsTheDownloadState() {
    assertEquals("idle", state()["status"])
    begin()
    mapOf(
      DownloadManager.STATUS_PENDING to "pending",
      DownloadManager.STATUS_RUNNING to "downloading",
      DownloadManager.STATUS_PAUSED to "paused",
      DownloadManager.STATUS_SUCCESSFUL to "downloaded",
      DownloadManager.STATUS_FAILED to "failed",
    ).forEach { (raw, status) ->
      playDownload(raw, bytes = 100)
      assertEquals(status, state()["status"])
    }
    assertEquals(100.0, state()["bytesDownloaded"])
    assertEquals(size, state()["totalBytes"])
    // Once the service knows a total of 5000, it replaces the declared size.
    playDownload(DownloadManager.STATUS_RUNNING).setTotalSize(5000)
    assertEquals(5000.0, state()["totalBytes"])
  }

  @Test
  fun cancelsTheDownload() {
    begin()
    val request = playDownload(DownloadManager.STATUS_SUCCESSFUL, apk = update)
    // Cancelling returns Unit, which the host turns into null.
    assertNull(call("cancelDownloadAsync"))
    assertEquals("idle", state()["status"])
    assertFalse(File(request.destination.path!!).exists())
    assertEquals(0, downloads.requestCount)
  }

  @Test
  fun answersWhetherTheAppMayInstallPackages() {
    assertEquals(false, call("canRequestPackageInstallsAsync"))
    shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call("canRequestPackageInstallsAsync"))
  }

  @Test
  fun installsTheDownloadedUpdate() {
    signInstalledAppLike(update)
    // Robolectric keeps this answer from an earlier test.
    shadowOf(application.packageManager).setCanRequestPackageInstalls(false)
    // No error while installs are forbidden: the call opens the settings screen for this package
    // instead.
    assertNull(installCode(update, build = 2.0))
    val settings = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.renbemex.mobile", settings.dataString)
    shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(mapOf("status" to "installer_opened"), call("installDownloadedUpdateAsync"))
    val installer = shadowOf(application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content://com.renbemex.mobile.doctorapp.updater/updates/beibei-doctor-2.1-beta.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Here, as FileProvider caches the first test's external folder for the whole run.
    shadowOf(application).checkActivities(true)
    // With unresolvable activities made to throw, a missing installer turns into
    // ERR_UPDATE_INSTALLER_UNAVAILABLE.
    assertEquals("ERR_UPDATE_INSTALLER_UNAVAILABLE", codeOf { call("installDownloadedUpdateAsync") })
  }

  @Test
  fun rejectsUpdatesThatFailVerification() {
    signInstalledAppLike(update)
    shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
    begin()
    // The checks run in order: the download must be finished first, then its file must exist, then
    // size, hash, parse, package, version name, build, version code and signer are checked.
    assertEquals("ERR_UPDATE_NOT_DOWNLOADED", codeOf { call("installDownloadedUpdateAsync") })
    playDownload(DownloadManager.STATUS_SUCCESSFUL)
    assertEquals("ERR_UPDATE_FILE_MISSING", codeOf { call("installDownloadedUpdateAsync") })
    assertEquals("ERR_UPDATE_SIZE_MISMATCH", installCode(update, size = size + 1))
    assertEquals("ERR_UPDATE_HASH_MISMATCH", installCode(update, hash = "0".repeat(64)))
    val notAnApk = File.createTempFile("update", ".apk").apply { writeText("not an APK") }
    assertEquals("ERR_UPDATE_INVALID_APK", installCode(notAnApk))
    // Robolectric keeps an APK's manifest by its path, so other APKs take other file names (versions).
    assertEquals("ERR_UPDATE_INVALID_APK", installCode(File("target/update/update.unsigned"), version = "unsigned"))
    assertEquals("ERR_UPDATE_PACKAGE_MISMATCH", installCode(File("target/update/other.apk"), version = "other"))
    assertEquals("ERR_UPDATE_VERSION_MISMATCH", installCode(update, version = "2.2"))
    assertEquals("ERR_UPDATE_BUILD_MISMATCH", installCode(update, build = 3.0))
    // The update's version code is 2, since build 2.0 installs and 3.0 does not. An installed
    // version code of 2 is therefore refused as a downgrade, so an equal code also fails.
    installedApp.longVersionCode = 2
    assertEquals("ERR_UPDATE_VERSION_DOWNGRADE", installCode(update))
    installedApp.longVersionCode = 1
    // An empty SigningInfo has no signer to match the update's.
    installedApp.signingInfo = SigningInfo()
    assertEquals("ERR_UPDATE_SIGNER_MISMATCH", installCode(update))
  }

  @Test
  fun failsEveryFunctionOnceTheContextIsGone() {
    // Without a context, every function fails with ERR_REACT_CONTEXT_LOST before doing anything
    // else.
    host.reactContext = null
    listOf(
      { begin() },
      { state() },
      { call("cancelDownloadAsync") },
      { call("canRequestPackageInstallsAsync") },
      { call("installDownloadedUpdateAsync") },
    ).forEach { assertEquals("ERR_REACT_CONTEXT_LOST", codeOf(it)) }
  }

  private companion object {
    const val URL = "https://updates.example.com/doctor.apk"
  }
}
