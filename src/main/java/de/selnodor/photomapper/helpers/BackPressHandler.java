package de.selnodor.photomapper.helpers;

/**
 * Implemented by a fragment that handles a back press itself; it returns true when it did, and the
 * activity then does nothing more with the press.
 */
public interface BackPressHandler {

	/**
	 * Return false to leave the press to the activity.
	 */
	boolean handleBackPress();

}
