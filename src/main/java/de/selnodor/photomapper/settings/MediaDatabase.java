package de.selnodor.photomapper.settings;

import androidx.room.RoomDatabase;

import f.a0.c.d_2;

/**
 * Room database holding the media table; getMediaDao is the only entry to its queries.
 */
public abstract class MediaDatabase extends RoomDatabase {

    public abstract MediaDao getMediaDao();

    public static final class Companion {
        private Companion() {
        }

        public Companion(d_2 marker) {
            this();
        }
    }

    static {
        new MediaDatabase.Companion(null);
    }
}
