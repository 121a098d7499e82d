/*
 * Holds one shared Picasso image loader whose downloads go through an OkHttp client that adds a
 * bearer token header and caches responses on disk. setup builds the loader and getPicasso hands
 * it out, so setup has to run first. The token is read once when the interceptor is built, so
 * every request from one instance carries the same header until setup runs again.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.os.StatFs;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PicassoHelper {

    private static final int MAX_DISK_CACHE_SIZE = 70 * 1024 * 1024;
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static final String PICASSO_CACHE = "picasso-cache";

    private static Picasso mPicasso;

    /**
     * Must run before getPicasso. Calling it again shuts the old instance down and builds a new
     * one, which also picks up the current access token.
     */
    public static void setup(Context context) {
        // Shutting down the previous instance stops it, so callers should fetch the new one
        // through getPicasso instead of keeping old references.
        if (mPicasso != null) {
            mPicasso.shutdown();
        }
        mPicasso = createJottaPicasso(context);
    }

    public static Picasso getPicasso() {
        if (mPicasso == null) {
            throw new RuntimeException("setup() must be called before getPicass()");
        }
        return mPicasso;
    }

    private static Picasso createJottaPicasso(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(createBasicAuthInterceptor())
                .cache(createCache(context))
                .build();
        Picasso.Builder builder = new Picasso.Builder(context);

        builder.downloader(new OkHttp3Downloader(client));

        return builder.build();
    }

    private static Interceptor createBasicAuthInterceptor() {
        SettingManager.getInstance();
        // Read once here; later changes to the token do not reach this interceptor.
        final String auth = "Bearer " + TokenManager.getInstance().getAccessToken();

        Interceptor basicAuthInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request requestWithAuth = chain.request().newBuilder().addHeader("Authorization", auth).build();
                return chain.proceed(requestWithAuth);
            }
        };

        return basicAuthInterceptor;
    }

    private static Cache createCache(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), PICASSO_CACHE);

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // default cache size is 2% of the total space
        long size = MIN_DISK_CACHE_SIZE;
        // If StatFs throws IllegalArgumentException, the empty catch leaves size at its 5 MiB
        // starting value.
        try {
            StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
            // The int block count is widened before multiplying so large volumes do not overflow:
            // 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes, and dividing by 50 gives
            // 327,680,000.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Clamps to the 5 to 70 MiB range: the 327,680,000 example drops to 73,400,320, and a 100
        // MiB volume's 2,097,152 rises to 5,242,880.
        size = Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
        JottaLog.d("Picasso cache size: " + Utility.convertToStringRepresentation(size));

        return new Cache(cacheDir, size);
    }
}
