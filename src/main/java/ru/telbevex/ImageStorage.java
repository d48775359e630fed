/*
 * Holds the ordered list of image records shared with GameManager and downloads remote images on a
 * single loader thread through Universal Image Loader. It uses a 16 MB disk cache in the app cache
 * directory and no memory cache. The per-image flags isLoading, isLoaded, isErrorOnLoading,
 * isSkipped and isComplete are set both here and by GameManager. Each download, whether it
 * succeeds or fails, first reports to GameManager if it is the current image. It then starts the
 * next unloaded remote image within 15 positions of the current one. The constructor must run
 * before any load, and GameManager.instance must exist before a download finishes.
 */
package ru.telbevex;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;

import kernel.utils.Trace;

import ru.telbevex.utils.CatFileNameGenerator;
import ru.telbevex.vo.ImageVO;

public class ImageStorage {
	public static ImageStorage instance;
	private ImageLoaderConfiguration config;
	private ImageLoader imageLoader;
    public ArrayList<ImageVO> images = new ArrayList<ImageVO>();
    public static File cacheDir;

    /**
     * Downloads get a 5 second connect timeout and a 20 second read timeout. Bitmaps are decoded
     * as RGB_565 without scaling, and the skip drawable is used when an image fails to display.
     */
    public ImageStorage(ViewWork viewWork) {
    	instance = this;
        cacheDir =  viewWork.getContext().getCacheDir();
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.skip)
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        config = new ImageLoaderConfiguration.Builder(viewWork.getContext())
                .threadPoolSize(1)
                .threadPriority(Thread.NORM_PRIORITY - 2) 
                .discCache(new TotalSizeLimitedDiscCache(cacheDir, 
                		new CatFileNameGenerator(), 1024 * 1024 * 16))
                .imageDownloader(new BaseImageDownloader(viewWork.getContext(), 5 * 1000, 20 * 1000))
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }
    
    public void destroy() {
    	imageLoader.destroy();
    }
    
    /**
     * Only the first remote image that has not failed is requested. The rest follow through the
     * preloadNextImages chain.
     */
    public void loadFirstImages() {
    	Trace.log("ImageStorage.loadFirstImages()");
        for (int i = 0; i < images.size(); i++) {
        	ImageVO image = images.get(i);
        	if (image != null && !image.isLocal && !image.isErrorOnLoading) {
        		load(images.get(i).url);
        		break;
        	}
        }
    }
    public void load(String url) {
    	Trace.log("ImageStorage.load - (url=" + url + ")");
    	loadByUrlIfNotLoading(url);
    }
    	
    /**
     * Returns the first record with that URL, or null when none matches.
     */
    public ImageVO getImageVOByURL(String url) {
    	for (int i = 0; i < images.size(); i++) 
    		if (images.get(i).url.equals(url))
	    		return images.get(i);
    	return null;
    }


	/**
	 * Returns true only when every image is complete and at least one is remote. An empty list
	 * gives false.
	 */
	public boolean isExistsImagesOnServerAndAllComplete() {
    	for (int i = 0; i < images.size(); i++) 
    		if (!images.get(i).isComplete)
	    		return false;
    	
    	for (int i = 0; i < images.size(); i++) 
    		if (!images.get(i).isLocal)
	    		return true;
    	return false;
	}
	
	public boolean isExistsSkipedImages() {
    	for (int i = 0; i < images.size(); i++) 
    		if (images.get(i).isSkipped)
    			return true;
    	return false;
	}
	
	public void setAllImagesNotSkipped() {
    	for (int i = 0; i < images.size(); i++) 
    		images.get(i).isSkipped = false;
	}
    
    private void loadByUrlIfNotLoading(String url) {
    	// Re-initializes the loader if destroy() has shut it down.
    	if (!imageLoader.isInited()) {
    		Trace.log("ImageStorage.loadByUrlIfNotLoading() imageLoader.reinit");
    		imageLoader.init(config);
    	}
		ImageVO imageVO = getImageVOByUrl(url);
    	// isLoading stops a second request for the same URL; the listener clears it on success or
    	// failure. An image that failed is not asked for again. An unknown URL gives null here and throws.
    	if (!imageVO.isLoading && !imageVO.isErrorOnLoading) {
			imageVO.isLoading = true;
			imageLoader.loadImage(url, new ImageLoadingListenerEx());
    	} else {
    		Trace.log("ImageStorage.loadByUrlIfNotLoading - (url=" + url + ") is allraidy Loading");
    	}
    }
    
    private ImageVO getImageVOByUrl(String url) {
    	for (ImageVO imageVO : images) {
    		if (imageVO.url.equals(url))
    			return imageVO;
    	}
		return null;
	}

    
    private class ImageLoadingListenerEx implements ImageLoadingListener {
        @Override
		public void onLoadingStarted(String imageUri, View view) {
        }
        @Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        	ImageVO imageVO = getImageVOByUrl(imageUri);
        	imageVO.isErrorOnLoading = true;
        	imageVO.isLoading = false;
        	// A failure on the current image calls showCurrent again: the wait dialog stays until
        	// the 30 second limit, then the please-connect dialog.
        	if (imageVO == GameManager.instance.getCurrentImageVO()) {
        		GameManager.instance.restart();
        	}
        	preloadNextImages(imageVO);
        }
        @Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        	// Logs whether the downloaded file is now in the disk cache.
        	Trace.log(imageLoader.getDiscCache().get(imageUri).exists());
			ImageVO imageVO = getImageVOByUrl(imageUri);
        	imageVO.isLoading = false;
        	imageVO.isLoaded = true;
        	imageVO.cachedPath = imageLoader.getDiscCache().get(imageUri).getPath();
        	// While next() has not yet set an index, the image is only recorded as loaded, and
        	// this branch returns before starting any preloading.
        	if (!GameManager.instance.isSetCurrentImageVO()) {
        		Trace.log("ImageStorage.ImageLoadingListenerEx.onLoadingComplete(!GameManager.instance.isSetCurrentImageVO)");
        		return;
        	}
    		Trace.log("ImageStorage.ImageLoadingListenerEx.onLoadingComplete - (imageUri=" + imageUri + ")", imageVO == GameManager.instance.getCurrentImageVO(), GameManager.instance.getCurrentImageVO().url);
        	if (imageVO == GameManager.instance.getCurrentImageVO()) {
            	GameManager.instance.imageStorageLoadComplete(imageVO, loadedImage);
        	}
        	// Preloading follows every finished load, failed or not, so images load one after another.
        	preloadNextImages(imageVO);
        }
        
        /**
         * The distance is measured from the current image. For example, with the current image at
         * 4, an unloaded image at 18 (difference 14) is requested, but one at 19 is not. The chain
         * then waits until another load finishes.
         */
        public void preloadNextImages(ImageVO imageVO) {
        	int currentIndex = images.indexOf(GameManager.instance.getCurrentImageVO());
        	ImageVO nextImageVO = getNextNotLoadedImageVO(imageVO);
        	if (nextImageVO != null) {
	        	int nextIndex = images.indexOf(nextImageVO);
	        	if (nextIndex - currentIndex < 15 && !nextImageVO.isLocal) {
	        		Trace.log("ImageStorage.ImageLoadingListenerEx.preloadNextImages - (difIndex)=" + (nextIndex - currentIndex) + ")");
	        		loadByUrlIfNotLoading(images.get(nextIndex).url);
	        	}
        	}
		}
        
		/**
		 * Searches only after the given image, not after the current one, and ignores images that
		 * are loading, loaded, local or skipped.
		 */
		private ImageVO getNextNotLoadedImageVO(ImageVO imageVO) {
        	for (int i = images.indexOf(imageVO) + 1; i < images.size(); i++) {
        		ImageVO imList = images.get(i);
        		if (!imList.isLoading && !imList.isLoaded &&!imList.isLocal && !imList.isSkipped)
        			return imList;
        	}
			return null;
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
        }
    }
}
