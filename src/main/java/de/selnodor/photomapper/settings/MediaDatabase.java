/*
 * Declares the Room database that hands out the media data-access object.
 */
package de.selnodor.photomapper.settings;

import androidx.room.RoomDatabase;

public abstract class MediaDatabase extends RoomDatabase {

    public abstract MediaDao getMediaDao();
}
