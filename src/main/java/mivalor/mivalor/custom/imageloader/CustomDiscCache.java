/*
 * Wraps the Universal Image Loader base disk cache and adds debug logging. The single-directory
 * constructor logs where the cache lives, and both save overloads log each save's outcome. Every
 * method hands straight to BaseDiskCache and returns its result unchanged, so storage, naming and
 * reserve-directory behaviour are those of the superclass.
 */
package mivalor.mivalor.custom.imageloader;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import mivalor.mivalor.utils.logging.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CustomDiscCache extends BaseDiskCache{


    public static final String TAG=CustomDiscCache.class.getSimpleName();


    public CustomDiscCache(File cacheDir) {

        super(cacheDir);

        L.d(TAG, "make cache in "+ cacheDir.getAbsolutePath());

    }

    /**
     * Unlike the single-directory constructor, this one and the next log nothing.
     */
    public CustomDiscCache(File cacheDir, File reserveCacheDir ) {
        super(cacheDir, reserveCacheDir);
    }

    public CustomDiscCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator );

    }


    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {

        // res is the superclass's success flag; it is logged and then returned as is, so callers
        // see the same result as with BaseDiskCache.
        boolean res=super.save(imageUri, imageStream, listener );

        L.d(TAG, "save file from "+ imageUri + " ? "+ res);

        return res;
    }


    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException   {

        boolean res=super.save(imageUri, bitmap);

        L.d(TAG, "save file from "+ imageUri + " ? "+ res);

        return res;
    }


}
