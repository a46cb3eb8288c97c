/*
 * Downloads an image over HTTP into a pending gallery entry, hashing the bytes with SHA-256 as
 * they are written. The MIME type comes from the Content-Type header, or else from the URL's
 * extension. The entry is published and its Uri returned only when the hash matches; any exception
 * abandons the entry and is rethrown, and the entry is closed in every case.
 */
package com.valvano.wallpaper.network

import android.net.Uri
import com.valvano.wallpaper.storage.WallpaperImageStore
import com.valvano.wallpaper.util.AppLog
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Request

class ImageDownloader {

    fun downloadAndSave(
        imageUrl: String,
        expectedHash: String,
        store: WallpaperImageStore,
    ): Uri {
        AppLog.d(COMPONENT, "Downloading image from $imageUrl")
        val request = Request.Builder().url(imageUrl).get().build()
        // execute() is synchronous, and use closes the response and its body on every exit path.
        return HttpClients.default.newCall(request).execute().use { response ->
            AppLog.d(COMPONENT, "Image response HTTP ${response.code}")
            if (!response.isSuccessful) {
                throw IOException("Image HTTP ${response.code}")
            }
            val body = response.body ?: throw IOException("Empty image response")
            val contentType = response.header("Content-Type")
            val mimeType = resolveMimeType(imageUrl, contentType)

            // The entry is created before any bytes are read, so any later failure must reach the
            // catch below to remove it.
            val pending = store.createPendingMedia(expectedHash, mimeType)
            try {
                pending.openOutputStream().use { output ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    // The body stream is released together with the response.
                    val input = body.byteStream()
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        total += read
                    }
                    output.flush()
                    // The 32 digest bytes become 64 lowercase hex characters, and lowercasing the
                    // expected hash lets uppercase hex still match.
                    val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                    AppLog.d(
                        COMPONENT,
                        "Downloaded $total bytes, hash=${AppLog.hashPreview(actualHash)}",
                    )
                    if (actualHash != expectedHash.lowercase()) {
                        throw ImageHashMismatchException(
                            "Image hash mismatch: expected $expectedHash, got $actualHash",
                        )
                    }
                }
                // This runs after use has closed the output stream, so the entry becomes visible
                // only once it is fully written.
                pending.publish()
            } catch (e: Exception) {
                pending.abandon()
                throw e
            } finally {
                pending.close()
            }
        }
    }

    /**
     * For example, a header of "Image/WebP; q=1" gives "image/webp", while a "text/html" header
     * falls back to the URL, so "/a.PNG?x=1" gives "image/png" and an unknown extension gives
     * "image/jpeg".
     */
    private fun resolveMimeType(imageUrl: String, contentType: String?): String {
        contentType?.substringBefore(';')?.trim()?.let { value ->
            if (value.startsWith("image/", ignoreCase = true)) return value.lowercase()
        }
        val path = imageUrl.substringBefore('?').lowercase()
        return when {
            path.endsWith(".webp") -> "image/webp"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            else -> "image/jpeg"
        }
    }

    companion object {
        private const val COMPONENT = "ImageDownload"
    }
}
