/*
 * Downloads an Android APK update through the system DownloadManager, checks it, and opens the
 * system installer for it, for an Expo module called from JavaScript. beginDownload validates the
 * request, then reuses a matching download or starts a new one, and stores its metadata in one
 * SharedPreferences file. getDownloadState reads the DownloadManager row for that stored id.
 * installDownloadedUpdate first runs verifiedApkFile, which checks the stored size, hash, version
 * and build, and compares package name, version code and signer digests with the installed app.
 * Only one download is tracked at a time, so beginDownloadAsync must complete before
 * installDownloadedUpdateAsync, or the install throws ERR_UPDATE_NOT_DOWNLOADED.
 */
package com.alranor.doctorappupdater

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

class DoctorAppUpdaterModule : Module() {
  /**
   * Re-read on every access, so any helper called after the React context is gone fails with
   * ReactContextLost instead of using a stale context.
   */
  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  private val downloadManager get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  /**
   * Holds the single tracked update under the companion KEY_ constants; clearDownload wipes the
   * whole file.
   */
  private val preferences get() = context.getSharedPreferences("doctor_app_updater", Context.MODE_PRIVATE)

  override fun definition() = ModuleDefinition {
    Name("DoctorAppUpdater")

    // JavaScript numbers arrive as Double, and toLong truncates them, so 1048576.9 becomes 1048576
    // bytes; build may be null.
    AsyncFunction("beginDownloadAsync") { url: String, host: String, sha256: String, size: Double, version: String, build: Int? ->
      beginDownload(url, host, sha256, size.toLong(), version, build)
    }
    AsyncFunction("getDownloadStateAsync") { -> getDownloadState() }
    // Removes the manager's download, deletes the file and clears all stored metadata.
    AsyncFunction("cancelDownloadAsync") { -> clearDownload(removeFromManager = true) }
    AsyncFunction("canRequestPackageInstallsAsync") { -> canRequestPackageInstalls() }
    AsyncFunction("installDownloadedUpdateAsync") { -> installDownloadedUpdate() }
  }

  private fun beginDownload(
    url: String,
    allowedHost: String,
    expectedSha256: String,
    expectedSize: Long,
    versionName: String,
    versionCode: Int?,
  ): Map<String, Any?> {
    val uri = Uri.parse(url)
    // The scheme must be exactly https, and the host is compared case-insensitively; a URL with no
    // host yields null and is rejected.
    if (uri.scheme != "https" || uri.host?.lowercase(Locale.ROOT) != allowedHost.lowercase(Locale.ROOT)) {
      throw UpdateException("ERR_UPDATE_UNSAFE_URL", "The update URL is not an approved HTTPS URL.")
    }
    // Trimmed and lowercased so an uppercase or padded digest can equal the lowercase hex produced
    // by sha256().
    val normalizedHash = expectedSha256.trim().lowercase(Locale.ROOT)
    if (!normalizedHash.matches(Regex("^[0-9a-f]{64}$"))) {
      throw UpdateException("ERR_UPDATE_INVALID_HASH", "The update checksum is invalid.")
    }
    // Accepts 1 to 524,288,000 bytes; zero, negative or larger sizes are rejected.
    if (expectedSize <= 0 || expectedSize > MAX_APK_SIZE_BYTES) {
      throw UpdateException("ERR_UPDATE_INVALID_SIZE", "The update size is invalid.")
    }
    if (versionName.isBlank()) {
      throw UpdateException("ERR_UPDATE_INVALID_VERSION", "The update version is invalid.")
    }

    // Reuse an existing download of the same update unless it failed or disappeared
    if (preferences.getString(KEY_URL, null) == url &&
      preferences.getString(KEY_SHA256, null) == normalizedHash &&
      preferences.getLong(KEY_SIZE, -1L) == expectedSize &&
      preferences.getString(KEY_VERSION, null) == versionName &&
      preferences.getInt(KEY_BUILD, -1) == (versionCode ?: -1) &&
      preferences.getLong(KEY_DOWNLOAD_ID, -1L) >= 0
    ) {
      // Reached only when every stored field matches, with a null build stored and compared as -1;
      // pending, paused, downloading and downloaded states are returned without enqueuing again.
      val existingState = getDownloadState()
      if (existingState["status"] != "failed" && existingState["status"] != "missing") {
        return existingState
      }
    }

    // Removes any previous download and its file first, so the preferences never describe two
    // downloads.
    clearDownload(removeFromManager = true)
    val downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      ?: throw UpdateException("ERR_UPDATE_STORAGE_UNAVAILABLE", "Update storage is unavailable.")
    val updateDirectory = File(downloadDirectory, "updates")
    if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
      throw UpdateException("ERR_UPDATE_STORAGE_UNAVAILABLE", "Unable to prepare update storage.")
    }
    // Characters outside letters, digits, dot, underscore and hyphen become hyphens, so "2.1
    // beta/3" gives "2.1-beta-3" and no path separator reaches the file name.
    val filename = "beibei-doctor-${versionName.replace(Regex("[^0-9A-Za-z._-]"), "-")}.apk"
    val destination = File(updateDirectory, filename)
    destination.delete()

    val request = DownloadManager.Request(uri)
      .setTitle("贝贝医生 $versionName")
      .setDescription("正在下载应用更新")
      .setMimeType("application/vnd.android.package-archive")
      .setAllowedOverMetered(true)
      .setAllowedOverRoaming(false)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
      .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "updates/${destination.name}")

    val downloadId = try {
      downloadManager.enqueue(request)
    } catch (error: Exception) {
      throw UpdateException("ERR_UPDATE_DOWNLOAD_START", "Unable to start the update download.", error)
    }

    // Metadata is stored only after enqueue succeeds; apply updates the in-memory values at once,
    // so the getDownloadState call below already sees the new id.
    preferences.edit()
      .putLong(KEY_DOWNLOAD_ID, downloadId)
      .putString(KEY_PATH, destination.absolutePath)
      .putString(KEY_URL, url)
      .putString(KEY_SHA256, normalizedHash)
      .putLong(KEY_SIZE, expectedSize)
      .putString(KEY_VERSION, versionName)
      .putInt(KEY_BUILD, versionCode ?: -1)
      .apply()
    return getDownloadState()
  }

  private fun getDownloadState(): Map<String, Any?> {
    val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
    // -1 is the sentinel for no recorded download.
    if (downloadId < 0) {
      return state("idle")
    }
    downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
      if (!cursor.moveToFirst()) {
        // The manager has no row for this id, for example after the user removed it; beginDownload
        // treats this like failure and restarts.
        return state("missing")
      }
      val rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
      val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
      val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
      val status = when (rawStatus) {
        DownloadManager.STATUS_PENDING -> "pending"
        DownloadManager.STATUS_RUNNING -> "downloading"
        DownloadManager.STATUS_PAUSED -> "paused"
        DownloadManager.STATUS_SUCCESSFUL -> "downloaded"
        DownloadManager.STATUS_FAILED -> "failed"
        else -> "missing"
      }
      // When the manager reports no total yet, 0 or -1, the expected size stands in; reason is the
      // raw DownloadManager reason code.
      return state(status, downloaded, if (total > 0) total else preferences.getLong(KEY_SIZE, -1L), reason)
    }
  }

  /**
   * With cleared preferences the default total is -1, so an idle state reports totalBytes -1.0;
   * numbers are sent as Double for JavaScript.
   */
  private fun state(status: String, downloaded: Long = 0, total: Long = preferences.getLong(KEY_SIZE, -1L), reason: Int? = null) =
    mapOf("status" to status, "bytesDownloaded" to downloaded.toDouble(), "totalBytes" to total.toDouble(), "reason" to reason)

  /**
   * Before Android O there is no per-app install-sources permission, so the check passes.
   */
  private fun canRequestPackageInstalls(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  private fun installDownloadedUpdate(): Map<String, Any?> {
    val file = verifiedApkFile()
    if (!canRequestPackageInstalls()) {
      // Verification runs before this, so the settings screen is only opened for a file that
      // passed every check; the caller must call again after permission is granted.
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
      } catch (_: Exception) {
        // An exception from this fallback is not caught and propagates to the caller.
        context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      return mapOf("status" to "permission_required")
    }

    // The authority must match a FileProvider declared with this suffix whose paths cover the
    // updates directory, otherwise getUriForFile throws.
    val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.doctorapp.updater", file)
    val intent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(contentUri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      context.startActivity(intent)
    } catch (error: Exception) {
      throw UpdateException("ERR_UPDATE_INSTALLER_UNAVAILABLE", "The system installer is unavailable.", error)
    }
    return mapOf("status" to "installer_opened")
  }

  /**
   * Checks run cheapest first: state, existence and size, then the full hash, then parsing the
   * archive.
   */
  private fun verifiedApkFile(): File {
    val state = getDownloadState()
    if (state["status"] != "downloaded") {
      throw UpdateException("ERR_UPDATE_NOT_DOWNLOADED", "The update has not finished downloading.")
    }
    val path = preferences.getString(KEY_PATH, null) ?: throw UpdateException("ERR_UPDATE_FILE_MISSING", "The downloaded update is missing.")
    val file = File(path)
    if (!file.isFile) {
      throw UpdateException("ERR_UPDATE_FILE_MISSING", "The downloaded update is missing.")
    }
    val expectedSize = preferences.getLong(KEY_SIZE, -1L)
    if (file.length() != expectedSize) {
      throw UpdateException("ERR_UPDATE_SIZE_MISMATCH", "The downloaded update size does not match.")
    }
    val expectedHash = preferences.getString(KEY_SHA256, null) ?: throw UpdateException("ERR_UPDATE_INVALID_HASH", "The update checksum is missing.")
    if (sha256(file) != expectedHash) {
      throw UpdateException("ERR_UPDATE_HASH_MISMATCH", "The downloaded update checksum does not match.")
    }

    val downloadedPackage = packageInfoForArchive(file)
      ?: throw UpdateException("ERR_UPDATE_INVALID_APK", "The downloaded file is not a valid Android package.")
    if (downloadedPackage.packageName != context.packageName) {
      throw UpdateException("ERR_UPDATE_PACKAGE_MISMATCH", "The downloaded package identity does not match.")
    }
    // Compared as exact strings with the versionName given to beginDownload.
    if (downloadedPackage.versionName != preferences.getString(KEY_VERSION, null)) {
      throw UpdateException("ERR_UPDATE_VERSION_MISMATCH", "The downloaded package version does not match.")
    }
    val installedPackage = packageInfoForInstalledApp()
    val newVersionCode = downloadedPackage.longVersionCode()
    val installedVersionCode = installedPackage.longVersionCode()
    // Must be strictly newer: installed 41 with downloaded 41 is rejected.
    if (newVersionCode <= installedVersionCode) {
      throw UpdateException("ERR_UPDATE_VERSION_DOWNGRADE", "The downloaded package is not newer than this app.")
    }
    val expectedBuild = preferences.getInt(KEY_BUILD, -1)
    // Applied only when a build was supplied; a missing build was stored as -1.
    if (expectedBuild >= 0 && newVersionCode != expectedBuild.toLong()) {
      throw UpdateException("ERR_UPDATE_BUILD_MISMATCH", "The downloaded package build does not match.")
    }
    // Compared as sets of certificate digests, so signer order does not matter.
    if (signerDigests(downloadedPackage) != signerDigests(installedPackage)) {
      throw UpdateException("ERR_UPDATE_SIGNER_MISMATCH", "The downloaded package signer does not match this app.")
    }
    return file
  }

  private fun packageInfoForArchive(file: File): PackageInfo? {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES.toLong()
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES.toLong()
    }
    // Android 13 and later take the PackageInfoFlags overload; a file that cannot be parsed gives
    // null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(flags))
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageArchiveInfo(file.absolutePath, flags.toInt())
    }
  }

  private fun packageInfoForInstalledApp(): PackageInfo {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES.toLong()
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES.toLong()
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags))
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, flags.toInt())
    }
  }

  private fun signerDigests(packageInfo: PackageInfo): Set<String> {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // API 28 and later read apkContentsSigners; older versions use signatures, and a missing
      // array becomes empty.
      packageInfo.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures
    } ?: emptyArray()
    return signers.map { signature ->
      MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())
        .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }.toSet()
  }

  /**
   * Inside the body, longVersionCode resolves to PackageInfo's own property, since members win
   * over extensions, so it does not recurse.
   */
  @Suppress("DEPRECATION")
  private fun PackageInfo.longVersionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

  /**
   * Reads in 1 MiB chunks, so a 500 MiB APK is never held in memory whole; each byte becomes two
   * lowercase hex characters, 64 in total.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(1024 * 1024)
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
  }

  private fun clearDownload(removeFromManager: Boolean) {
    val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
    if (removeFromManager && downloadId >= 0) {
      // A failure here is ignored so the file and preferences are still cleared.
      try {
        downloadManager.remove(downloadId)
      } catch (_: Exception) {
      }
    }
    preferences.getString(KEY_PATH, null)?.let { File(it).delete() }
    preferences.edit().clear().apply()
  }

  private companion object {
    const val KEY_DOWNLOAD_ID = "download_id"
    const val KEY_PATH = "path"
    const val KEY_URL = "url"
    const val KEY_SHA256 = "sha256"
    const val KEY_SIZE = "size"
    const val KEY_VERSION = "version"
    const val KEY_BUILD = "build"
    /**
     * 500 MiB, which is 524,288,000 bytes.
     */
    const val MAX_APK_SIZE_BYTES = 500L * 1024 * 1024
  }
}
