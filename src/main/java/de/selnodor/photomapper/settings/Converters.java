/*
 * Maps MediaType values to and from their enum constant names so they can be stored as text.
 */
package de.selnodor.photomapper.settings;

import de.selnodor.photomapper.model.MediaItem.MediaType;

public final class Converters {

    public final MediaType toMediaType(String name) {
        return MediaType.valueOf(name);
    }

    public final String fromMediaType(MediaType type) {
        return type.name();
    }
}
