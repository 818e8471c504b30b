package net.telrovex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.files.FileTypes;
import app.util.Logger;

/**
 * Loads a small preview of an image or video file into an ImageView, off the UI thread. The view is
 * tagged with the path, so a row recycled for another file before the load ends is left alone.
 */
public final class ThumbnailLoader {
	private static final String TAG = ThumbnailLoader.class.getName();
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private ThumbnailLoader() {
	}

	public static void load(final String path, final ImageView imageView, final int width, final int height, final Context context) {
		imageView.setTag(path);
		imageView.setImageDrawable(null);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					int w = width > 0 ? width : 96;
					int h = height > 0 ? height : 96;
					if (FileTypes.isVideoFile(path)) {
						Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
						if (frame != null)
							bitmap = ThumbnailUtils.extractThumbnail(frame, w, h);
					} else {
						bitmap = decodeSampled(path, w, h);
					}
				} catch (Throwable throwable) {
					Logger.error(TAG, "load", throwable);
				}
				final Bitmap result = bitmap;
				imageView.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag()) && result != null)
							imageView.setImageBitmap(result);
					}
				});
			}
		});
	} // load

	private static Bitmap decodeSampled(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		return decoded == null ? null : ThumbnailUtils.extractThumbnail(decoded, width, height);
	} // decodeSampled
}
