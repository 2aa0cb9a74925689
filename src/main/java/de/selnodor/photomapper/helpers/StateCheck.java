package de.selnodor.photomapper.helpers;

/**
 * Implementers report through this single flag whether they can be used yet; callers are expected
 * to check it before acting.
 */
public interface StateCheck {

	boolean isReady();

}
