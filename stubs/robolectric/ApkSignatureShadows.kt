// Stand-in for the phone's APK signature check, for the tests and the example under Robolectric:
// there the framework's verifier needs native code and direct buffers that a JVM lacks, and
// Robolectric's SigningInfo keeps only signers set through its setSignatures. These read the v1
// (JAR) signers with the JDK's verifying JarFile and keep them in the parsed package's SigningInfo.
package com.alranor.doctorappupdater.shadows

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSigningInfo
import java.util.jar.JarFile

@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
class ShadowApkSignatureVerifier {
  companion object {
    /**
     * In this shadow, minSignatureSchemeVersion and verifyFull are ignored, and the certificates
     * come from the first entry's signers alone. The framework instead requires every entry to
     * carry the same signers.
     */
    @JvmStatic
    @Implementation
    fun verifySignatures(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int, verifyFull: Boolean): ParseResult<SigningDetails> =
      try {
        JarFile(apkPath, true).use { jar ->
          // Reading an entry in full checks its digest; only then are its signers known.
          val signers = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners ?: return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No signer for ${entry.name}")
          }
          val certificates = signers.first().map { Signature(it.signerCertPath.certificates[0].encoded) }
          input.success(SigningDetails(certificates.toTypedArray(), SigningDetails.SignatureSchemeVersion.JAR))
        }
      } catch (error: Exception) {
        input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Failed to collect certificates from $apkPath", error)
      }
  }
}

@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
  @Implementation
  fun __constructor__(details: SigningDetails) {
    setSignatures(details.signatures)
  }
}
