/*
 * Creates gallery image entries that are written first and made visible only when published. On
 * API 29 and above, a MediaStore row is inserted with IS_PENDING set, and publish clears it. Below
 * that, a file is written into a public Pictures subfolder and registered with MediaStore only on
 * publish. Callers open the output stream, write, then call publish, or call abandon to remove the
 * partial entry, and close in either case.
 */
package com.valvano.wallpaper.storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.valvano.wallpaper.util.AppLog
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WallpaperImageStore(private val context: Context) {

    fun createPendingMedia(hash: String, mimeType: String): PendingMedia {
        val displayName = buildDisplayName(hash, mimeType)
        AppLog.d(COMPONENT, "Creating pending media: $displayName")
        // Build.VERSION_CODES.Q is API 29, where RELATIVE_PATH and IS_PENDING are available, while
        // older versions write straight to the filesystem.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            QMedia(displayName, mimeType)
        } else {
            LegacyMedia(displayName, mimeType)
        }
    }

    private fun buildDisplayName(hash: String, mimeType: String): String {
        val timestamp = FILE_TIMESTAMP.format(Date())
        val extension = extensionForMime(mimeType)
        // For a hash starting "9f3a7c21e0" and MIME "image/png", this keeps "9f3a7c21", so the
        // name ends "_9f3a7c21.png"; a hash shorter than eight characters is used whole.
        val short = hash.take(8)
        return "jessie_${timestamp}_${short}.$extension"
    }

    /**
     * Any MIME type other than webp or png, including unknown ones, maps to jpg.
     */
    private fun extensionForMime(mimeType: String): String = when (mimeType.lowercase()) {
        "image/webp" -> "webp"
        "image/png" -> "png"
        else -> "jpg"
    }

    interface PendingMedia : Closeable {
        fun openOutputStream(): OutputStream
        fun publish(): Uri
        fun abandon()
    }

    private inner class QMedia(
        displayName: String,
        mimeType: String,
    ) : PendingMedia {
        private val resolver: ContentResolver = context.contentResolver
        /**
         * The row is inserted when the object is built, so createPendingMedia itself throws
         * IOException if the insert returns null.
         */
        private val uri: Uri = run {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, ALBUM_RELATIVE_PATH)
                // IS_PENDING 1 hides the item from other apps until publish sets it to 0.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore insert failed")
        }

        override fun openOutputStream(): OutputStream =
            resolver.openOutputStream(uri)
                ?: throw IOException("Could not open output stream for $uri")

        override fun publish(): Uri {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            resolver.update(uri, values, null, null)
            AppLog.i(COMPONENT, "Saved image to gallery: $uri")
            return uri
        }

        override fun abandon() {
            try {
                resolver.delete(uri, null, null)
            } catch (e: Exception) {
                AppLog.e(COMPONENT, "Failed to abandon pending media", e)
            }
        }

        override fun close() {}
    }

    private inner class LegacyMedia(
        private val displayName: String,
        private val mimeType: String,
    ) : PendingMedia {
        private val albumDir = File(
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            ALBUM_FOLDER_NAME,
        )
        private val file: File = run {
            // exists is checked first because mkdirs returns false for a directory that already
            // exists.
            if (!albumDir.exists() && !albumDir.mkdirs()) {
                throw IOException("Could not create album directory: ${albumDir.absolutePath}")
            }
            File(albumDir, displayName)
        }

        override fun openOutputStream(): OutputStream = FileOutputStream(file)

        /**
         * Unlike QMedia, nothing is registered with MediaStore until this point, so an abandoned
         * legacy download leaves only a file to delete.
         */
        override fun publish(): Uri {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: throw IOException("MediaStore insert failed for legacy path")
            AppLog.i(COMPONENT, "Saved image to gallery: ${file.absolutePath}")
            return uri
        }

        override fun abandon() {
            if (file.exists()) {
                file.delete()
            }
        }

        override fun close() {}
    }

    companion object {
        private const val COMPONENT = "ImageStore"
        private const val ALBUM_FOLDER_NAME = "Princess Jessie"
        private val ALBUM_RELATIVE_PATH =
            "${Environment.DIRECTORY_PICTURES}/$ALBUM_FOLDER_NAME"
        private val FILE_TIMESTAMP = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    }
}
