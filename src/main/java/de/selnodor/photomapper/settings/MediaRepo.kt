/*
 * Builds a cache of geotagged images and videos from the device's MediaStore and stores it through
 * MediaDao, which also serves it as LiveData. updateMedia rebuilds the cache only when it is empty
 * or the last indexing time in settings is more than 24 hours old. It queries JPEG images first
 * and then videos into one list, which it inserts in a single call. Rows with no file path, or
 * with a latitude or longitude of exactly 0.0, are dropped. On Android Q and later, image
 * coordinates come from the original file's EXIF data rather than from the MediaStore columns.
 */
package de.selnodor.photomapper.settings

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import de.selnodor.photomapper.model.MediaItem
import timber.log.Timber
import java.util.concurrent.TimeUnit

class MediaRepo(private val contentResolver: ContentResolver, private val settings: AppPreferences, private val mediaDao: MediaDao) {
	companion object {
		/**
		 * 24 hours is 86,400,000 ms.
		 */
		private val maxAgeMillis = TimeUnit.HOURS.toMillis(24)
		/**
		 * Both the image and the video queries use this projection, even though it is built from
		 * Images.Media constants.
		 */
		private val MEDIA_PROJECTION = arrayOf(
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.TITLE,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.LATITUDE,
			MediaStore.Images.Media.LONGITUDE,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.MediaColumns.DATE_TAKEN,
			MediaStore.Images.Media.SIZE
		)
	}
	
	private fun isStale(): Boolean {
		// For example, if lastIndexing was 25 hours ago, it is below now minus 24 h and the cache
		// is stale; if it was 1 hour ago and the DAO has rows, the cache is fresh.
		return mediaDao.count() == 0L || settings.lastIndexing < System.currentTimeMillis() - maxAgeMillis;
	}
	
	fun getMedia(): LiveData<List<MediaItem>> = mediaDao.getAllMedia()
	
	suspend fun updateMedia() {
		// Returns without querying the provider while the cache is fresh.
		if(!isStale()) return
		
		val mediaList = ArrayList<MediaItem>()
		queryImages(mediaList)
		queryVideos(mediaList)
		
		// Images come before videos in the inserted list.
		mediaDao.insertAll(mediaList)
	}
	
	private suspend fun queryImages(list: MutableList<MediaItem>) {
		// Selects only image/jpeg rows; a null sort order leaves ordering to the provider.
		val cursor = contentResolver.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MEDIA_PROJECTION,
			MediaStore.Images.Media.MIME_TYPE + " = ?",
			arrayOf("image/jpeg"),
			null
		)
		
		if(cursor != null) {
			cursor.moveToFirst()
			// The count check stops the loop at once on an empty cursor, where moveToFirst finds
			// no row.
			while(cursor.count > 0 && !cursor.isAfterLast) {
				val mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))
				val data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
				val name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)) ?: ""
				// Declared with var because the EXIF step below may replace these values.
				var lat = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE))
				var lng = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE))
				val date: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN))
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					try {
						Timber.d("Android Q - using ExifInterface")
						// read the geotag from the EXIF data of the original file
						val uri = MediaStore.setRequireOriginal(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId))
						contentResolver.openInputStream(uri)?.use { inputStream ->
							val exif = ExifInterface(inputStream)
							val latLng = exif.latLong
							// If the EXIF has no geotag, the MediaStore column values stay.
							if(latLng != null) {
								lat = latLng[0]
								lng = latLng[1]
							}
						}
					} catch(e: Exception) {
						// An error while reading EXIF is only logged, and the row keeps its column
						// coordinates.
						Timber.e(e)
					}
				}
				
				Timber.d("Processing image $name with $lat / $lng")
				
				// A coordinate of exactly 0.0 counts as missing, so a real point on the equator or
				// prime meridian is dropped as well.
				if(!TextUtils.isEmpty(data)
					&& lat != 0.0
					&& lng != 0.0
				)
					list.add(MediaItem(MediaItem.MediaType.IMAGE, mediaId, name, data, lat, lng, date))
				cursor.moveToNext()
			}
			cursor.close()
		}
	}
	
	private suspend fun queryVideos(list: MutableList<MediaItem>) {
		// With no selection, every video row is read, whatever its MIME type.
		val cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION, null, null, null)
		if(cursor != null) {
			cursor.moveToFirst()
			while(cursor.count > 0 && !cursor.isAfterLast) {
				val mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
				val data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
				val name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)) ?: ""
				// Video coordinates come only from the MediaStore columns; there is no EXIF step
				// here.
				val lat = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE))
				val lng = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE))
				val date: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN))
				
				if(!TextUtils.isEmpty(data)
					&& lat != 0.0
					&& lng != 0.0
				)
					list.add(MediaItem(MediaItem.MediaType.VIDEO, mediaId, name, data!!, lat, lng, date))
				cursor.moveToNext()
			}
			cursor.close()
		}
	}
}
