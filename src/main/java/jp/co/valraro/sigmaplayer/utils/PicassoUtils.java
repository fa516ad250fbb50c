/*
 * Sets up and uses Picasso for image loading. initializePicasso installs a process-wide Picasso
 * whose downloads go through an OkHttp client with a disk cache in the app's cache directory.
 * loadImage then loads a URL into an ImageView through that instance. initializePicasso has to run
 * once, before any Picasso.get(), because setSingletonInstance throws if the singleton already
 * exists.
 */
package jp.co.valraro.sigmaplayer.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class PicassoUtils {
    private static final String TAG = "PicassoUtils";

    /**
     * Throwing, rather than leaving the body empty, also stops instantiation through reflection.
     */
    private PicassoUtils() {
        throw new IllegalStateException( "PicassoUtilsはインスタンス生成不可" );
    }

    public static void loadImage(Context context, String url, Drawable placeholderDrawable,
                                    ImageView imageView, Callback callback) {
        Log.d(TAG, "loadImage() load url: " + url);
        // Skipping the memory cache makes each load go to the disk cache or the network. noFade
        // swaps the placeholder for the image without an animation.
        Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE) // メモリキャッシュは使用しない
                .placeholder(placeholderDrawable)
                .noFade()
                .into(imageView, callback);
    }

    public static void initializePicasso(Context context) {
        // Picasso用のキャッシュディレクトリ作成
        File cacheDir = new File(context.getCacheDir(), "picasso-cache");
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, 21299200))
                .build();
        OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(okHttpClient);
        Picasso.setSingletonInstance(new Picasso.Builder(context)
                .downloader(okHttp3Downloader)
                .build());
    }
}
