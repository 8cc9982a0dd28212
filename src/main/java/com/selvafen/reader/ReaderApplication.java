/*
 * Configures process-wide libraries once at startup: AutoLayout scales by the device's size,
 * Universal Image Loader gets one placeholder for empty, loading and failed images plus memory and
 * disk caching, and the native "Reader" library is loaded, which throws UnsatisfiedLinkError if
 * absent.
 */
package com.selvafen.reader;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;

public class ReaderApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
        AutoLayoutConifg.getInstance().useDeviceSize();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.reader_item)
				.showImageOnLoading(R.drawable.reader_item)
				.showImageOnFail(R.drawable.reader_item)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// The cache directory is created if missing before the disk cache uses it.
		File cacheDir = new File(getCacheDir().getAbsolutePath());
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration
				.Builder(getApplicationContext())
				.diskCacheSize(500 * 1024 * 1024)
				.diskCacheFileCount(1000)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.memoryCache(new LruMemoryCache(20 * 1024 * 1024))
				.memoryCacheSize(20 * 1024 * 1024)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
		System.loadLibrary("Reader");
	}
}
