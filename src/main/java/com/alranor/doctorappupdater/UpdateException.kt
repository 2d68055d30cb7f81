/*
 * Updater failures, each carrying a code such as ERR_UPDATE_HASH_MISMATCH.
 */
package com.alranor.doctorappupdater

import expo.modules.kotlin.exception.CodedException

class UpdateException(code: String, message: String, cause: Throwable? = null) : CodedException(code, message, cause)
