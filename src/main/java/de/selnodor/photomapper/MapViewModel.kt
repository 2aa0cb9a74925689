/*
 * Exposes the repository's media list as LiveData and runs re-indexing in a background IO
 * coroutine. indexingStatus serves observers and indexing serves direct checks. Both are set true
 * on the calling thread and cleared on the main thread after updateMedia finishes or throws.
 */
package de.selnodor.photomapper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.selnodor.photomapper.helpers.CrashReporter
import de.selnodor.photomapper.model.MediaItem
import de.selnodor.photomapper.settings.MediaRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class MapViewModel(private val mediaRepo: MediaRepo) : ViewModel() {

    val mediaItems: LiveData<List<MediaItem>> = mediaRepo.getMedia()


    val indexingStatus = MutableLiveData(false)

    var indexing = false

    fun isIndexing(): Boolean = indexing

    /**
     * Must be called on the main thread, because it sets indexingStatus.value directly.
     */
    fun indexMedia() {

        indexingStatus.value = true //update ui
        indexing = true

        GlobalScope.async(Dispatchers.IO) {
            //index in background
            try {
                mediaRepo.updateMedia()
            } catch (e: Exception) {
                // The exception is reported and swallowed, so the flags below are still reset.
                CrashReporter.logException(e)
            }
            // send result to ui
            withContext(Dispatchers.Main) {
                // update ui
                indexingStatus.value = false
                indexing = false
            }
        }

    }

}
