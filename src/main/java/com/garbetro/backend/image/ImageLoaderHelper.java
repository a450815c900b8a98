/*
 * Loads remote images into ImageViews through Glide and holds the bitmap routines for circle
 * cropping, masking, blurring and fitting that those loads use. Every public loader sets up a
 * transformation or a stub and then calls the ten-argument loadAndDisplayImage that takes a
 * Drawable stub. That method adds a Cookie header, caching and animation options, and a listener
 * that retries failed requests. Shared state lives in one singleton. The first constructed
 * instance decodes the three default stub bitmaps, resolves the star border colour and turns the
 * cookie store into a header string that later requests reuse. Stub drawables loaded by resource
 * id are cached behind weak references, and intermediate bitmaps are recycled explicitly only on
 * releases before Android O.
 */
package com.garbetro.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.util.CookieManager;
import com.garbetro.util.vending.Base64;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

/**
 * Obtain instances through getInstance. Any instance constructed after the first skips all setup,
 * leaving its stub fields null and its cookie string empty, so only the singleton is fully set up.
 */
public class ImageLoaderHelper implements GlideModule {

    private static final String TAG = "ImageLoader";
    public static final int DEFAULT_RES_MALE = R.drawable.stub_default_user_male;
    public static final int DEFAULT_RES_FEMALE = R.drawable.stub_default_user_female;
    public static final int DEFAULT_RES_PHOTO = R.drawable.stub_default_photo;
    /**
     * Cross-fade length in milliseconds passed to crossFade; a value of 0 or less turns animation
     * off instead.
     */
    public static final int DEFAULT_FADE_DURATION = 300;
    /**
     * Counts attempts, not retries: a request started with 5 makes at most 5 tries, with 4 delayed
     * re-requests, before onLoadingFailed fires.
     */
    public static final int DEFAULT_RETRY_COUNT = 5;
    /**
     * Zero in either override dimension means Glide's size override is not applied.
     */
    public static final int NO_OVERRIDE = 0;
    public static final int AVATAR_STAR_COLOR = R.color.orange;
    /**
     * Holds a resolved colour value, not a resource id, and stays 0 until the first instance's
     * constructor fills it in.
     */
    public static int avatarStarColor;
    /**
     * 25 is the largest radius that ScriptIntrinsicBlur accepts.
     */
    private static final float DEFAULT_BLUR_RADIUS = 25;
    /**
     * Cookie header value built once in the constructor, so cookies stored afterwards are not sent
     * by loads through this instance.
     */
    private String cookieString = "";
    private static ImageLoaderHelper mSingleton;

    public Bitmap defaultMaleStubBitmap;
    public Bitmap defaultFemaleStubBitmap;
    public Bitmap defaultPhotoStubBitmap;

    private Drawable defaultMaleStubDrawable;
    private Drawable defaultFemaleStubDrawable;
    private Drawable defaultPhotoStubDrawable;

    /**
     * Keyed by drawable resource id. The weak references let unused stubs be collected, and
     * getCachedDrawable reloads them afterwards.
     */
    private HashMap<Integer, WeakReference<Drawable>> drawablesCache = new HashMap<>();

    public ImageLoaderHelper() {
        // Only the first instance initialises. The constructor stores itself in mSingleton before
        // getInstance's own assignment runs.
        if(mSingleton == null) {
            mSingleton = this;

            defaultMaleStubBitmap = BitmapFactory.decodeResource(GarbeTroApplication.getInstance().getResources(), R.drawable.stub_default_user_male);
            defaultFemaleStubBitmap = BitmapFactory.decodeResource(GarbeTroApplication.getInstance().getResources(), R.drawable.stub_default_user_female);
            defaultPhotoStubBitmap = BitmapFactory.decodeResource(GarbeTroApplication.getInstance().getResources(), R.drawable.stub_default_photo);

            defaultMaleStubDrawable = new BitmapDrawable(GarbeTroApplication.getInstance().getResources(), defaultMaleStubBitmap);
            defaultFemaleStubDrawable = new BitmapDrawable(GarbeTroApplication.getInstance().getResources(), defaultFemaleStubBitmap);
            defaultPhotoStubDrawable = new BitmapDrawable(GarbeTroApplication.getInstance().getResources(), defaultPhotoStubBitmap);

            // getColor(int) resolves the resource to an ARGB int, which setCircleAvatar passes to
            // the transformation as the star border.
            avatarStarColor = GarbeTroApplication.getInstance().getResources().getColor(AVATAR_STAR_COLOR);

            // Example: cookies a=1 and b=2 give the header value a=1;b=2; with a trailing
            // semicolon.
            List<HttpCookie> cookies = CookieManager.getInstance().getCookieStore().getCookies();
            for (HttpCookie cookie : cookies) {
                cookieString += cookie.getName() + "=" + cookie.getValue() + ";";
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The constructor has
     * already set mSingleton, so this assignment stores that same object.
     */
    public static synchronized ImageLoaderHelper getInstance() {
        if (mSingleton == null) {
            mSingleton = new ImageLoaderHelper();
        }

        return mSingleton;
    }

    /**
     * Resource-id stub without a size override; it delegates with both overrides set to
     * NO_OVERRIDE.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final int stubImage,
                                         final boolean cache, final int fadeDuration, final BitmapTransformation bitmapTransform,
                                         final ImageLoadingListener listener, final int failCount) {
        return loadAndDisplayImage(url, imageView, stubImage, cache, fadeDuration, bitmapTransform, listener, failCount, NO_OVERRIDE, NO_OVERRIDE);
    }

    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final Drawable stubDrawable,
                                         final boolean cache, final int fadeDuration, final BitmapTransformation bitmapTransform,
                                         final ImageLoadingListener listener, final int failCount) {
        return loadAndDisplayImage(url, imageView, stubDrawable, cache, fadeDuration, bitmapTransform, listener, failCount, NO_OVERRIDE, NO_OVERRIDE);
    }

    /**
     * A non-zero resource id becomes a shared drawable from the weak cache; 0 leaves no
     * placeholder.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final int stubImage,
                                         final boolean cache, final int fadeDuration, final BitmapTransformation bitmapTransform,
                                         final ImageLoadingListener listener, final int failCount, final int overrideWidth, final int overrideHeight) {
        Drawable stubDrawable = null;

        if (stubImage != 0) {
            stubDrawable = getCachedDrawable(stubImage);
        }

        return loadAndDisplayImage(url, imageView, stubDrawable, cache, fadeDuration, bitmapTransform, listener, failCount, overrideWidth, overrideHeight);
    }

    /**
     * Builds one Glide request and returns its target, or null when the empty-URL shortcut
     * applies. Retries re-enter this method with a smaller failCount, so every option is applied
     * again on each attempt, and onLoadingStarted fires again too.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final Drawable stubDrawable,
                                         final boolean cache, final int fadeDuration, final BitmapTransformation bitmapTransform,
                                         final ImageLoadingListener listener, final int failCount, final int overrideWidth, final int overrideHeight) {
        // With a view but no URL, the stub is shown at once and no listener callback fires. With
        // no view and no URL, the request still goes ahead.
        if (imageView != null && (url == null || url.isEmpty())) {
            imageView.setImageDrawable(stubDrawable);
            return null;
        }

        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Cookie", cookieString).build());

        final DrawableRequestBuilder builder = Glide.with(GarbeTroApplication.getInstance())
                .load(glideUrl);

        if(stubDrawable != null) {
            builder.placeholder(stubDrawable);
        }

        // Both sizes must be non-zero; a single dimension on its own is ignored.
        if (overrideWidth != 0 && overrideHeight != 0) {
            builder.override(overrideWidth, overrideHeight);
        }

        // The cache flag controls only the memory cache; results are written to the disk cache in
        // every case.
        builder.skipMemoryCache(!cache);

        builder.diskCacheStrategy(DiskCacheStrategy.ALL);

        if (fadeDuration > 0) {
            builder.crossFade(fadeDuration);
        } else {
            builder.dontAnimate();
        }

        // Both callbacks return false, so Glide still applies its own failure and result handling
        // to the target.
        builder.listener(new RequestListener<GlideUrl, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                Log.v("TEST", "retry to get image!:"+failCount+" target:"+target+" url:"+url+""+e);
                // Plain I/O errors are not retried; timeouts and other failures are
                if (e != null && !(e instanceof SocketTimeoutException) && e instanceof IOException) {
                    // An I/O failure other than a timeout ends the chain here without calling
                    // onLoadingFailed.
                    return false;
                }

                // A null exception, a timeout or any other failure counts down. For example,
                // failCount 2 schedules one more try with 1, and if that fails it reaches
                // onLoadingFailed.
                final int newFailCount = failCount - 1;

                if (newFailCount > 0) {
                    // new Handler() binds to the looper of the thread running this callback. The
                    // repeat runs 500 ms later on that thread and issues a fresh request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadAndDisplayImage(url, imageView, stubDrawable, cache, fadeDuration, bitmapTransform, listener,
                                    newFailCount, overrideWidth, overrideHeight);
                        }
                    }, 500);
                } else if (listener != null) {
                    listener.onLoadingFailed(url, imageView);
                }
                return false;
            }

            // Runs on each successful load, including loads served from a cache, and passes the
            // drawable to the listener.
            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                if (listener != null) {
                    listener.onLoadingComplete(url, imageView, resource);
                }

                return false;
            }


        });

        // A null transform leaves Glide's default handling of the decoded image.
        if (bitmapTransform != null) {
            builder.transform(bitmapTransform);
        }

        // Fires before the request is issued, once per attempt.
        if (listener != null) {
            listener.onLoadingStarted(url, imageView);
        }

        // Without a view, the image is only preloaded into the caches, and the returned target has
        // no view.
        if (imageView != null) {
            return builder.into(imageView);
        } else {
            return builder.preload();
        }
    }

    /**
     * Needs a non-null user. Star users get padding of the border width, filled by the orange
     * background as a frame; other users get no padding and a white background. An empty gender
     * picks the male stub and any other value the female one.
     */
    public Target<GlideDrawable> setNormalAvatar(final AbstractUser user, final ImageView imageView, final int fadeDuration, final boolean cache, final ImageLoadingListener listener) {
        final int BORDER = GarbeTroApplication.getInstance().getBorderWidth();

        if (user.isStar) {
            imageView.setPadding(BORDER, BORDER, BORDER, BORDER);
            imageView.setBackgroundResource(R.color.orange);
        } else {
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundResource(R.color.white);
        }

        int resDefaultImage;

        if ("".equals(user.gender)) {
            resDefaultImage = R.drawable.stub_default_user_male;
        } else {
            resDefaultImage = R.drawable.stub_default_user_female;
        }

        return loadAndDisplayImage(user.getAvatar(), imageView, resDefaultImage, cache, fadeDuration, null, listener,
                DEFAULT_RETRY_COUNT);
    }

    /**
     * Either user or avatarUrl may be null, and avatarUrl takes precedence over the user's own
     * avatar. The border ring is drawn in avatarStarColor only for star users when hasBorder is
     * set.
     */
    public Target<GlideDrawable> setCircleAvatar(final AbstractUser user, final ImageView imageView, final boolean cache, final int overrideWidth, final int overrideHeight,
                                     final Bitmap overlayBitmap, final boolean hasBorder, final int fadeDuration, final String avatarUrl,
                                     final ImageLoadingListener listener, final boolean blurStub) {
        int borderWidth = 0;
        Integer borderColor = null;

        if (hasBorder && user != null && user.isStar) {
            borderWidth = GarbeTroApplication.getInstance().getBorderWidth();
            borderColor = avatarStarColor;
        }

        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation(GarbeTroApplication.getInstance());
        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        Drawable stub = null;

        int resId = getDefaultResId(user);

        // A placeholder is made only when blurStub is set. It comes from the default stub bitmap,
        // circled with the same border, size and overlay as the final image; otherwise no stub is
        // shown.
        if (blurStub) {
            stub = new BitmapDrawable(GarbeTroApplication.getInstance().getResources(),
                    makeCircleBitmap(getDefaultResBitmap(resId), borderWidth, borderColor, overrideWidth,
                            overrideHeight, overlayBitmap, Glide.get(GarbeTroApplication.getInstance()).getBitmapPool()));
        }
        
        String avatar = null;

        if (user != null) {
            avatar = (avatarUrl == null) ? user.getAvatar() : avatarUrl;
        } else if (avatarUrl != null) {
            avatar = avatarUrl;
        }

        // The size rewrite needs a user for the uid, both overrides positive and an '@' in the
        // URL. Example: 120 by 80 concatenates to "12080", which getUrl encodes with the uid
        // before it is passed to replaceFromEnd along with '@'.
        if (user != null && avatar != null && overrideWidth > 0 && overrideHeight > 0 && avatar.contains("@")) {
            String imgSizeParam = (overrideWidth + "") + (overrideHeight + "") + "";
            avatar = GarbeTroApplication.replaceFromEnd(avatar, "@", ImageLoaderHelper.getUrl(user.uid, imgSizeParam));
        }


        return loadAndDisplayImage(avatar, imageView, stub, cache, fadeDuration,
                transformation, listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Works like setCircleAvatar with three differences: the stub is always built from
     * defaultImgRes, decoded on each call; the URL comes from the avatarURL field; and the size
     * token also carries px converted to pixels. A null user leaves avatar null even when
     * avatarUrl is given, so only the stub is shown.
     */
    public Target<GlideDrawable> setCircleMozaicAvatar(final AbstractUser user, final ImageView imageView, final boolean cache, final int overrideWidth, final int overrideHeight,
                                           final Bitmap overlayBitmap, final boolean hasBorder, final int fadeDuration,
                                           final int defaultImgRes, final int px, final String avatarUrl, final ImageLoadingListener listener) {
        int borderWidth = 0;
        Integer borderColor = null;

        if (hasBorder && user != null && user.isStar) {
            borderWidth = GarbeTroApplication.getInstance().getBorderWidth();
            borderColor = avatarStarColor;
        }

        Bitmap defaultBitmap = BitmapFactory.decodeResource(GarbeTroApplication.getInstance().getResources(), defaultImgRes);

        Drawable stub = new BitmapDrawable(GarbeTroApplication.getInstance().getResources(),
                makeCircleBitmap(defaultBitmap, borderWidth, borderColor, overrideWidth,
                        overrideHeight, overlayBitmap, Glide.get(GarbeTroApplication.getInstance()).getBitmapPool()));

        String avatar = null;

        if (user != null) {
            avatar = (avatarUrl != null) ? avatarUrl : user.avatarURL;
        }

        // avatar can be non-null only when user is, so the uid read below always has a user behind
        // it.
        if (avatar != null && overrideWidth > 0 && overrideHeight > 0 && avatar.contains("@")) {
            // Example: 100 by 100, with px converting to 30, gives the token "10010030".
            String imgSizeParam = (overrideWidth + "") + (overrideHeight + "") + GarbeTroApplication.getInstance().convertDPtoPX(px);
            avatar = GarbeTroApplication.replaceFromEnd(avatar, "@", ImageLoaderHelper.getUrl(user.uid, imgSizeParam));
        }

        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation(GarbeTroApplication.getInstance());
        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        return loadAndDisplayImage(avatar, imageView, stub, cache, fadeDuration,
                transformation, listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * The caller supplies the border width and colour directly. Stub id 0 is passed, so no
     * placeholder is set.
     */
    public Target<GlideDrawable> loadCircleImage(final String imageUrl, final ImageView imageView, final int borderWidth, final Integer borderColor,
                                     final boolean cache, final int overrideWidth, final int overrideHeight,
                                     final Bitmap overlayBitmap, final int fadeDuration,
                                     final ImageLoadingListener listener) {

        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation(GarbeTroApplication.getInstance());
        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        return loadAndDisplayImage(imageUrl, imageView, 0, cache, fadeDuration, transformation,
                listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Always uses the memory cache and a placeholder chosen from the user's gender. The
     * transformation is used without any setter calls.
     */
    public Target<GlideDrawable> loadCircleImageDom2(final String imageUrl, final ImageView imageView, final AbstractUser user, final int fadeDuration, final ImageLoadingListener listener) {
        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation(GarbeTroApplication.getInstance());

        return loadAndDisplayImage(imageUrl, imageView, getDefaultResId(user), true, fadeDuration, transformation,
                listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * makeBlur is forwarded to the transformation as its blur flag; resId 0 means no placeholder.
     */
    public Target<GlideDrawable> loadCustomMaskedImage(final String imageUrl, final ImageView imageView, final int resId, final boolean cache,
                                         final int overrideWidth, final int overrideHeight,
                                         final Bitmap customMaskBitmap, final int fadeDuration,
                                         final ImageLoadingListener listener, final boolean makeBlur) {
        MaskedBitmapGlideTransformation transformation = new MaskedBitmapGlideTransformation(GarbeTroApplication.getInstance());
        transformation.setCustomMaskBitmap(customMaskBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);
        transformation.setAppendBlur(makeBlur);

        return loadAndDisplayImage(imageUrl, imageView, resId, cache, fadeDuration, transformation,
                listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Only the override sizes are passed to the transformation.
     */
    public Target<GlideDrawable> loadFittedImage(final String imageUrl, final ImageView imageView, final int resId, final boolean cache,
                                     final int overrideWidth, final int overrideHeight,
                                     final int fadeDuration, final ImageLoadingListener listener) {
        FittedBitmapGlideTransformation transformation = new FittedBitmapGlideTransformation(GarbeTroApplication.getInstance());
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        return loadAndDisplayImage(imageUrl, imageView, resId, cache, fadeDuration, transformation,
                listener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Returns a bitmap of exactly the override size. The source, blurred if requested, is centred
     * on it, parts outside are cut off, and the mask's alpha is applied. A missing or recycled
     * source gives null. Overrides must be positive, and at least 4 when blurring because the blur
     * copy is a quarter of each side. On memory exhaustion the working source comes back unmasked.
     */
    protected Bitmap makeCustomMaskedBitmap(Bitmap source, final int overrideWidth, final int overrideHeight,
                                            Bitmap maskBitmap, boolean makeBlur, BitmapPool pool) {
        try {
            if (source == null || source.isRecycled()) {
                Log.e("TEST", "makeCustomMaskedBitmap: bitmap is null");
                return null;
            }

            if (makeBlur) {
                try {
                    // The quarter-size copy is blurred, and the enlargement step below then scales
                    // it back up. For example, an override of 400 by 400 gives a 100 by 100 copy
                    // and a factor of 4.
                    Bitmap downscaledSource = Bitmap.createScaledBitmap(source, overrideWidth / 4,
                            overrideHeight / 4, true);
                    // Redrawn into an ARGB_8888 bitmap because blur runs the RenderScript
                    // intrinsic with a four-byte U8_4 element.
                    Bitmap resultCopy = Bitmap.createBitmap(downscaledSource.getWidth(),
                            downscaledSource.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultCopy);
                    canvas.drawBitmap(downscaledSource, 0, 0, null);

                    // Intermediate bitmaps are recycled only before Android O; later releases
                    // leave them to garbage collection.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        downscaledSource.recycle();
                    }

                    source = blur(resultCopy, DEFAULT_BLUR_RADIUS);

                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            resultCopy.recycle();
                        }
                    } catch (OutOfMemoryError e) {
                    }
                } catch (OutOfMemoryError e) {
                    // fall back to blurring the original source
                    source = blur(source, DEFAULT_BLUR_RADIUS);
                }
            }

            int imageWidth = source.getWidth();
            int imageHeight = source.getHeight();

            boolean originalBitmapEnlarged = false;
            // Enlarges only when a target side exceeds the source. Portrait sources scale by the
            // width ratio and others by the height ratio; the *100f/100f form equals a plain
            // division up to float rounding. Example: 100 by 200 into 300 by 300 gives factor 3
            // and a 300 by 600 bitmap, drawn at offset (0, -150).
            if (overrideWidth > 0 && overrideHeight > 0 &&
                    (overrideWidth > imageWidth || overrideHeight > imageHeight)) {
                float factor;

                if (imageHeight > imageWidth) {
                    factor = (overrideWidth * 100f / imageWidth) / 100f;
                } else {
                    factor = (overrideHeight * 100f / imageHeight) / 100f;
                }

                source = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factor),
                        (int) (source.getHeight() * factor), false);
                originalBitmapEnlarged = true;
            }

            // The pool is asked for a bitmap of the exact output size, and a new one is created
            // when the pool has none.
            Bitmap result = pool.get(overrideWidth, overrideHeight, Bitmap.Config.ARGB_8888);

            if (result == null) {
                result = Bitmap.createBitmap(overrideWidth, overrideHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps existing pixels only where the mask is opaque, scaled by its alpha. The
            // mask is drawn unscaled at the origin, so areas outside its bounds keep the source
            // unmasked.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // Negative differences shift a larger source left or up so it stays centred.
            int minusWidth = overrideWidth - source.getWidth();
            int minusHeight = overrideHeight - source.getHeight();

            canvas.drawBitmap(source, minusWidth / 2, minusHeight / 2, null);

            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, 0, 0, paint);
            }

            if (originalBitmapEnlarged) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    source.recycle();
                }
            }
            return result;
        } catch (OutOfMemoryError e) {
            // Returns whatever source holds at this point, which may be a blurred or enlarged
            // intermediate rather than the caller's bitmap.
            System.gc();
            return source;
        }
    }

    /**
     * Returns a circle-cropped bitmap with an optional ring and overlay, or null for a missing or
     * recycled source. With both overrides positive, the source is always rescaled until one side
     * matches, chosen by the width ratio unless the source is landscape, and the output takes the
     * override size. Otherwise the output keeps the source size. The radius comes from the width
     * alone.
     */
    public Bitmap makeCircleBitmap(Bitmap source, final int borderWidth, Integer borderColor,
                                   final int overrideWidth, final int overrideHeight, Bitmap overlayBitmap,
                                   BitmapPool pool) {
        try {
            if (source == null || source.isRecycled()) {
                Log.e("TEST", "makeCircleBitmap: bitmap is null");
                return null;
            }

            int imageWidth = source.getWidth();
            int imageHeight = source.getHeight();

            boolean originalBitmapEnlarged = false;
            if (overrideWidth > 0 && overrideHeight > 0) {
                float factor;

                // Example: 400 by 200 into 100 by 100 uses the height ratio 0.5, giving 200 by
                // 100. The shader offset below becomes (-50, 0), which centres it.
                if (imageWidth > imageHeight) {
                    factor = (overrideHeight * 100f / imageHeight) / 100f;
                } else {
                    factor = (overrideWidth * 100f / imageWidth) / 100f;
                }

                source = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factor),
                        (int) (source.getHeight() * factor), true);
                originalBitmapEnlarged = true;
            }

            int targetWidth = originalBitmapEnlarged ? overrideWidth : imageWidth;
            int targetHeight = originalBitmapEnlarged ? overrideHeight : imageHeight;


            // The overlay is scaled so its width equals overrideWidth and drawn at the top-left
            // over a same-size copy of source, which then replaces source. A positive
            // overrideWidth is needed, since a zero factor asks for a zero-sized bitmap, which the
            // scaling call rejects.
            if (overlayBitmap != null) {
                Bitmap resultCopy = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

                Canvas canvas = new Canvas(resultCopy);

                float factor = (overrideWidth * 100f / overlayBitmap.getWidth()) / 100f;
                Bitmap overlayResize = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * factor),
                        (int) (overlayBitmap.getHeight() * factor), true);
                canvas.drawBitmap(source, new Matrix(), null);
                canvas.drawBitmap(overlayResize, new Matrix(), null);

                // The scaled intermediate is recycled here because source is about to refer to the
                // copy.
                if (originalBitmapEnlarged) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        source.recycle();
                    }
                }
                source = resultCopy;
            }

            // A null pool is accepted here, unlike in makeCustomMaskedBitmap.
            Bitmap result = null;

            if(pool != null) {
                result = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }

            if (result == null) {
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }

            Paint paint = new Paint();

            if (borderWidth > 0) {
                paint.setStrokeWidth(borderWidth);
            }

            if (borderColor != null) {
                paint.setColor(borderColor);
            }

            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(result);

            // The ring is a full-radius filled circle in the border colour. The image circle drawn
            // next is borderWidth smaller, so only an outer band of that width stays visible.
            if (borderWidth > 0 && borderColor != null) {
                canvas.drawCircle(targetWidth / 2 , targetHeight / 2 , targetWidth / 2 , paint);
            }

            BitmapShader shader = new BitmapShader (source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Matrix matrix = new Matrix();
            // Shifts the shader so the centre of source sits at the output's centre; CLAMP repeats
            // edge pixels wherever the source falls short.
            matrix.setTranslate((targetWidth - source.getWidth()) / 2, (targetHeight - source.getHeight()) / 2);
            shader.setLocalMatrix(matrix);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setShader(shader);
            canvas.drawCircle (targetWidth / 2, targetHeight / 2, targetWidth / 2 - borderWidth, p);

            if (originalBitmapEnlarged) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    source.recycle();
                }
            }

            return result;
        } catch (OutOfMemoryError e) {
            // As in makeCustomMaskedBitmap, the returned bitmap may be an intermediate without the
            // circle crop.
            System.gc();
            return source;
        }
    }

    /**
     * Scales proportionally to the target width, or to the target height when no width is given;
     * with neither, the factor stays 1. Example: 800 by 600 with width 400 gives factor 0.5 and a
     * 400 by 300 result.
     */
    protected Bitmap makeFittedBitmap(Bitmap source, final int overrideWidth, final int overrideHeight) {

        if (source == null) {
            Log.e("TEST", "makeFittedBitmap: bitmap is null");
            return null;
        }

        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();


        float factor = 1f;

        if (overrideWidth > 0) {
            factor = (overrideWidth * 100f / imageWidth) / 100f;
        } else if (overrideHeight > 0) {
            factor = (overrideHeight * 100f / imageHeight) / 100f;
        }

        return Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factor),
                (int) (source.getHeight() * factor), true);
    }

    /**
     * Builds the same size token as setCircleAvatar, width and height concatenated, and passes it
     * to replaceFromEnd without checking for '@'. The user must be non-null.
     */
    public String getImageUrl(final AbstractUser user, String oldurl, int w, int h) {
        String size = (w + "") + (h + "") + "";
        return GarbeTroApplication.replaceFromEnd(oldurl, "@", ImageLoaderHelper.getUrl(user.uid, size));
    }

    // XORs the data bytes with the user id derived key, then Base64-encodes and strips slashes
    public static String getUrl(long uid, String data) {
        // Byte i is XORed with byte (i mod 4) of the key, lowest first. Example: uid 1 gives key
        // 52, so byte 0 is XORed with 52 and bytes 1 to 3 with 0, and the pattern repeats from
        // byte 4.
        long key = uid + 51;
        byte[] input = data.getBytes();
        for (int i = 0; i < input.length; i++)
            input[i] ^= (key >> (8 * (i % 4))) & 0xFF;
        return GarbeTroApplication.replaceAllFromEnd(Base64.encode(input) + "_", "/", "").toString();
    }

    /**
     * Any id other than the two user stubs, including 0, yields the photo stub. On an instance
     * that skipped initialisation, the result is null.
     */
    public Bitmap getDefaultResBitmap(int resId) {
        if (resId == R.drawable.stub_default_user_male) {
            return defaultMaleStubBitmap;
        } else if (resId == R.drawable.stub_default_user_female) {
            return defaultFemaleStubBitmap;
        } else {
            return defaultPhotoStubBitmap;
        }
    }

    /**
     * Returns the drawables built once in the constructor, so every caller of the singleton gets
     * the same object.
     */
    public Drawable getDefaultResDrawable(int resId) {
        if (resId == R.drawable.stub_default_user_male) {
            return defaultMaleStubDrawable;
        } else if (resId == R.drawable.stub_default_user_female) {
            return defaultFemaleStubDrawable;
        } else {
            return defaultPhotoStubDrawable;
        }
    }

    public Drawable getDefaultResDrawable(AbstractUser user) {
        int resId = getDefaultResId(user);

        return getDefaultResDrawable(resId);
    }

    /**
     * Reverses setNormalAvatar's choice: an empty gender gives the female stub and any other value
     * the male one. A null user keeps id 0, which maps to the photo stub.
     */
    public Drawable getDefaultResDrawableInverted(AbstractUser user) {
        int resId = 0;

        if (user != null) {
            if ("".equals(user.gender)) {
                resId = R.drawable.stub_default_user_female;
            } else {
                resId = R.drawable.stub_default_user_male;
            }
        }

        return getDefaultResDrawable(resId);
    }

    /**
     * A null user or an empty gender gives the photo stub. Any other gender, including null, gives
     * the female stub.
     */
    public int getDefaultResId(AbstractUser user) {
        int resId;

        if (user != null && !"".equals(user.gender)) {
            if ("".equals(user.gender)) {
                resId = R.drawable.stub_default_user_male;
            } else {
                resId = R.drawable.stub_default_user_female;
            }
        } else {
            resId = R.drawable.stub_default_photo;
        }

        return resId;
    }

    /**
     * Both GlideModule hooks are empty, so Glide's default options and components stay in effect.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {}

    @Override
    public void registerComponents(Context context, Glide glide) {}

    /**
     * Returns null for a null bitmap. Otherwise it runs the RenderScript blur intrinsic from
     * sentBitmap into the bitmap made below and returns that bitmap. The radius must be above 0
     * and at most 25.
     */
    public Bitmap blur(Bitmap sentBitmap, float radius) {
        if (sentBitmap == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(sentBitmap);

        // A new RenderScript context and new allocations are made on every call. The input must be
        // ARGB_8888 to match the U8_4 element.
        final RenderScript rs = RenderScript.create(GarbeTroApplication.getInstance());
        final Allocation input = Allocation.createFromBitmap(rs, sentBitmap);
        final Allocation output = Allocation.createFromBitmap(rs, bitmap);
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);

        return bitmap;
    }

    /**
     * Loads a drawable by id, reusing the cached one while its weak reference still holds it. The
     * same Drawable object goes to every caller, so all views using it as a placeholder share it.
     */
    private Drawable getCachedDrawable(final int resId) {
        Drawable drawable = null;

        // A key whose reference was cleared gives null here, which falls into the reload below and
        // replaces the stale entry.
        if (drawablesCache.containsKey(resId)) {
            drawable = drawablesCache.get(resId).get();
        }

        if (drawable == null) {
            drawable = GarbeTroApplication.getInstance().getResources().getDrawable(resId);

            drawablesCache.put(resId, new WeakReference<>(drawable));
        }

        return drawable;
    }
}
