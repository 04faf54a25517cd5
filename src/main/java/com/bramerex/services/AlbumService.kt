/*
 * Keeps a kid's photos and videos as files in the album storage directory and reads them back as
 * model lists. Each public method wraps its work in orIO with an AlbumException message, so it
 * returns an IO rather than throwing. The listing methods filter the directory by a companion
 * prefix plus the kid id and sort newest first. Copies stream bytes through the shared 1024-byte
 * copy loop into a new file, and new photo files then pass through extractExifData for their
 * orientation.
 */
package com.bramerex.services

import akme.Akme
import akme.AkmeException
import akme.getAlbumStorageDir
import akme.newFile
import akme.newVideoFile
import akme.orIO
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import arrow.core.Try
import arrow.core.getOrElse
import arrow.effects.IO
import com.bramerex.models.ExifOrientation
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class AlbumService {

    /**
     * EXIF DateTime strings carry no zone, so this formatter reads them as UTC. The one instance
     * is shared by every call on the service.
     */
    private val formatter: SimpleDateFormat =
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    // Falls back to the file's last-modified date and default orientation when EXIF can't be read
    private fun extractExifData(absolutePathPhotoAlbum: String): Pair<Date, ExifOrientation> {
        return Try {
            val exif = ExifInterface(absolutePathPhotoAlbum)
            val dateString = exif.getAttribute(ExifInterface.TAG_DATETIME)
            // 0 is returned when the orientation tag is absent, the same value the fallback below
            // passes.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            val exifOrientation = ExifOrientation.toExifOrientation(orientation)
            // A missing DateTime tag gives the current time, not the file date. Only a thrown
            // error, such as a ParseException on a malformed string, reaches the file-date
            // fallback.
            val date = dateString?.let(formatter::parse) ?: Date()
            Pair(date, exifOrientation)
        }.getOrElse {
            val file = File(absolutePathPhotoAlbum)
            Pair(Date(file.lastModified()), ExifOrientation.toExifOrientation(0))
        }
    }

    @Deprecated("This method is only used on database migration to version 4 ")
    fun getAlbumPhotos(kidId: Long): IO<List<PhotoAlbum>> =
        orIO(AkmeException.AlbumException("Error getting photos from album")) {
            val filter = FilenameFilter { _, filename ->
                filename.startsWith(photoPrefix + kidId)
            }
            // listFiles returns null when the directory is missing or can't be read, and orEmpty
            // turns that into an empty list. Dates come from EXIF where present, so the sort
            // follows capture time rather than file time.
            Akme.getAlbumStorageDir().listFiles(filter)?.run {
                map {
                    val absolutePathPhotoAlbum = it.absolutePath
                    val (date, exifOrientation) = extractExifData(absolutePathPhotoAlbum)
                    PhotoAlbum(null, absolutePathPhotoAlbum, ImageAlbumType.Photo, date, exifOrientation)
                }.sortedByDescending { it.date }
            }.orEmpty()
        }

    fun getAlbumVideos(kidId: Long): IO<List<Video>> =
        orIO(AkmeException.AlbumException("Error getting videos from album")) {
            val filter = FilenameFilter { _, filename ->
                filename.startsWith(videoPrefix + kidId)
            }
            Akme.getAlbumStorageDir().listFiles(filter)?.run {
                map {
                    // Videos get id 0 and a null fourth field. Their date is the file's
                    // last-modified time, and no EXIF is read.
                    Video(0, StorageVideo.AlbumStorageVideo, it.absolutePath, null, Date(it.lastModified()))
                }.sortedByDescending { it.created }
            }.orEmpty()
        }

    fun copyPhoto(kidId: Long, inputStream: InputStream): IO<Pair<File, ExifOrientation>> =
        orIO(AkmeException.AlbumException("Error coping photo")) {
            val photoAlbumDir = Akme.getAlbumStorageDir()
            val photoFile = File(photoAlbumDir, Akme.newFile(kidId))
            val outStream = FileOutputStream(photoFile)
            // use closes only the output file. inputStream stays open and belongs to the caller.
            outStream.use { copy(inputStream, outStream) }
            // Orientation is read back from the written copy, and its date part is discarded.
            val (_, exifOrientation) = extractExifData(photoFile.absolutePath)
            Pair(photoFile, exifOrientation)
        }

    fun copyVideo(kidId: Long, inputStream: InputStream): IO<File> =
        orIO(AkmeException.AlbumException("Error coping photo")) {
            val photoAlbumDir = Akme.getAlbumStorageDir()
            val videoFile = File(photoAlbumDir, Akme.newVideoFile(kidId))
            val outStream = FileOutputStream(videoFile)
            outStream.use { copy(inputStream, outStream) }
            videoFile
        }

    fun saveBitmap(bitmap: Bitmap): IO<Pair<File, ExifOrientation>> =
        orIO(AkmeException.AlbumException("Error taking photo")) {
            val photoAlbumDir = Akme.getAlbumStorageDir()
            val photoFile = File(photoAlbumDir, Akme.newFile())
            val fOut = FileOutputStream(photoFile)
            // flush runs before use closes the stream, so the compressed bytes are on disk before
            // EXIF is read from the file.
            fOut.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut)
                fOut.flush()
            }
            val (_, exifOrientation) = extractExifData(photoFile.absolutePath)
            Pair(photoFile, exifOrientation)
        }

    fun deleteFile(uri: Uri): IO<Unit> =
        orIO(AkmeException.AlbumException("Error deleting photo")) {
            // The Uri's string form is used as a file path. The Boolean from delete is not
            // checked, so the IO completes with Unit whether or not a file was removed.
            File(uri.toString()).delete()
        }

    fun deleteFile(file: File): IO<Unit> =
        orIO(AkmeException.AlbumException("Error deleting photo")) {
            file.delete()
        }

    /**
     * Moves bytes in chunks of up to 1024 until read returns -1 at end of stream. For example, a
     * 2500-byte input may be written as 1024, 1024 and 452 bytes. Neither stream is closed here,
     * so callers own both.
     */
    private fun copy(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while (true) {
            read = input.read(buffer)
            if (read != -1) {
                out.write(buffer, 0, read)
            } else {
                break
            }
        }
    }

    companion object {
        /**
         * Both listing methods match files by these prefixes followed directly by the kid id. For
         * example, kidId 12 gives IMG_KID_12 for photos.
         */
        const val photoPrefix = "IMG_KID_"
        const val videoPrefix = "VID_KID_"
    }
}
