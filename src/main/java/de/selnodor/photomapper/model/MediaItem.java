/*
 * Holds one photo or video found on the device, with its location, file data and timestamp, as an
 * immutable serializable value. The constructor rejects null for the type, id, filename and path
 * but accepts any coordinates and timestamp. getUri combines the type with the media id to address
 * the item in the shared media store.
 */
package de.selnodor.photomapper.model;

import android.net.Uri;
import android.provider.MediaStore;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * Model class for a media item (e.g. image or video)
 */
public final class MediaItem implements Serializable {

    private final long timestamp;
    private final String filename;
    private final double latitude, longitude;
    private final String mediaId, path;
    private final MediaType type;

    public MediaItem(MediaType type, String mediaId, String filename, String path, double latitude, double longitude, long timestamp) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(mediaId, "mediaId");
        Intrinsics.checkParameterIsNotNull(filename, "filename");
        Intrinsics.checkParameterIsNotNull(path, "path");
        this.type = type;
        this.mediaId = mediaId;
        this.filename = filename;
        this.path = path;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    /**
     * Picks the image collection only for IMAGE and the video collection for any other type, then
     * appends mediaId as a path segment; for example an IMAGE with id 42 yields the external
     * images content URI followed by /42.
     */
    public final Uri getUri() {
        return Uri.withAppendedPath(type == MediaType.IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getFilename() {
        return filename;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final String getPath() {
        return path;
    }

    public final MediaType getType() {
        return type;
    }

    /**
     * Indicates the supported type for the media item
     */
    public enum MediaType {

        IMAGE("image/*"), VIDEO("video/*");

        private final String mimeType;

        private MediaType(String mimeType) {
            this.mimeType = mimeType;
        }

        public final String getMimeType() {
            return this.mimeType;
        }
    }
}
