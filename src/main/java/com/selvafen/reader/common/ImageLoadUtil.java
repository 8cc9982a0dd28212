/*
 * Static shortcuts over the Universal Image Loader singleton: show an image in an ImageView, load
 * a Bitmap asynchronously with a listener or synchronously, and look up a URL's file in the disc
 * cache. Every method fetches the same ImageLoader instance, which must already be set up with
 * init before any call.
 */
package com.selvafen.reader.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageLoadUtil {

	public static void loadImageView(String mPhotoPath, ImageView mImageView) {

		ImageLoader mImageLoader = ImageLoader.getInstance();
		mImageLoader.displayImage(mPhotoPath, mImageView);
	}

	public static void loadImageView(String mPhotoPath, ImageView mImageView, DisplayImageOptions options) {

		ImageLoader mImageLoader = ImageLoader.getInstance();
		mImageLoader.displayImage(mPhotoPath, mImageView, options);
	}

	/**
	 * Loads asynchronously and gives the bitmap to the listener instead of binding it to a view.
	 */
	public static void downLoadBitmap(String mPhotoPath, ImageLoadingListener mImageLoadingListener, DisplayImageOptions mOptions) {

		ImageLoader mImageLoader = ImageLoader.getInstance();
		mImageLoader.loadImage(mPhotoPath, mOptions, mImageLoadingListener);
	}

	/**
	 * loadImageSync blocks the calling thread until the image is loaded, so it belongs off the
	 * main thread.
	 */
	public static Bitmap downLoadBitmap(String mPhotoPath, DisplayImageOptions options) {
		ImageLoader mImageLoader = ImageLoader.getInstance();
		return mImageLoader.loadImageSync(mPhotoPath, options);
	}
	
	/**
	 * Returns the absolute path of the cached file for the URL, or null when the disc cache
	 * returns no File.
	 */
	public static String getFilePath(String url){
		ImageLoader mImageLoader = ImageLoader.getInstance();
		File mFile = mImageLoader.getDiscCache().get(url);
		return mFile == null?null:mFile.getAbsolutePath();
		
	}
}
