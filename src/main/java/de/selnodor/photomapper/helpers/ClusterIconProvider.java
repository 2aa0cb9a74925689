/*
 * Supplies cluster marker options whose icon is a base drawable with the cluster's marker count
 * drawn in its middle in white. An icon is built once for each count and kept in an LRU cache of
 * up to 128 counts, so clusters of the same size share one BitmapDescriptor. One ClusterOptions
 * object, anchored at its center, is reused: each call swaps its icon and returns that same
 * instance.
 */
package de.selnodor.photomapper.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.selnodor.photomapper.R;

import java.util.List;

public class ClusterIconProvider implements ClusterOptionsProvider {

	private ClusterOptions iconOptions;
	private Bitmap baseBitmap;
	private androidx.collection.LruCache<Integer, BitmapDescriptor> iconCache = new androidx.collection.LruCache<>(128);
	private Paint textPaint;
	private Rect textBounds = new Rect();

	public ClusterIconProvider(Resources resources) {
		iconOptions = new ClusterOptions();
		iconOptions.anchor(0.5f, 0.5f);

		// load base image
		baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.tab_red_48);

		// paint
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint.setTextSize(resources.getDimension(R.dimen.text_size));
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> cluster) {
		int clusterSize = cluster.size();

		BitmapDescriptor icon = iconCache.get(clusterSize);
		if (icon == null) {
			// create new icon for cluster size
			Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			String text = String.valueOf(clusterSize);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			float x = bitmap.getWidth() / 2.0f;
			// textBounds.top is negative for text above the baseline, so subtracting it pushes the
			// baseline down by the text height. Example: a 48 px high bitmap and text 20 px high
			// with top -20 give (48 - 20) / 2.5 + 20 = 31.2.
			float y = (bitmap.getHeight() - textBounds.height()) / 2.5f - textBounds.top;
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(text, x, y, textPaint);
			icon = BitmapDescriptorFactory.fromBitmap(bitmap);

			iconCache.put(clusterSize, icon);
		}

		iconOptions.icon(icon);
		return iconOptions;
	}
}
