/*
 * Declares the media table operations: observe every item, count them, and insert a batch.
 */
package de.selnodor.photomapper.settings;

import androidx.lifecycle.LiveData;

import de.selnodor.photomapper.model.MediaItem;

import java.util.List;

public interface MediaDao {
    LiveData<List<MediaItem>> getAllMedia();

    long count();

    void insertAll(List<MediaItem> media);
}
