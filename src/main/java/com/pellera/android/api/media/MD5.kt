package com.pellera.android.api.media

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * MD5 of a file's content as lowercase hex, the form of the media server's ETags.
 */
object MD5 {

    fun calculateMD5(file: File): String? {
        val digest = MessageDigest.getInstance("MD5")
        try {
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
        } catch (e: IOException) {
            // missing or unreadable file: no hash
            return null
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // False when there is no expected hash or the file can't be read
    fun checkMD5(md5: String?, file: File): Boolean {
        if (md5.isNullOrEmpty()) return false
        return calculateMD5(file)?.equals(md5, ignoreCase = true) == true
    }
}
