package de.selnodor.photomapper.settings;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Room database holding the media table; getMediaDao is the only entry to its queries.
 */
public abstract class MediaDatabase extends RoomDatabase {

    public abstract MediaDao getMediaDao();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new MediaDatabase.Companion(null);
    }
}
