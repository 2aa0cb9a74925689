/*
 * Shared constants: dayMillis is one day in milliseconds, plus two fixed string values.
 */
package de.selnodor.photomapper.helpers;

import java.util.concurrent.TimeUnit;

public class Constants {

	public static final long dayMillis = TimeUnit.DAYS.toMillis(1);

	public static final String encodedValue1 = "PUBLIC_KEY_PLACEHOLDER";
	public static final String encodedValue2 = "MERCHANT_ID_PLACEHOLDER";

}
