package com.syrevan.FMFitnessMove.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syrevan.FMFitnessMove.R;

import java.util.HashSet;
import java.util.Set;

// Loads photos from a URL into an ImageView (Picasso does the loading and caching)
public class ImageLoader {

    private static Set<String> loadedUrls = new HashSet<>();
    // built from the context given, so that it does not depend on Picasso's own start-up provider
    private static Picasso picasso;

    protected Context context;

    public ImageLoader(Context context) {
        this.context = context;
        if (picasso == null) picasso = new Picasso.Builder(context.getApplicationContext()).build();
    }

    public void DisplayImage(String url, ImageView imageView) {
        loadedUrls.add(url);
        // no photo (e.g. a protected client): Picasso refuses an empty path, a null one shows the placeholder
        if (url != null && url.trim().isEmpty()) url = null;
        picasso.load(url).placeholder(R.drawable.userphoto).error(R.drawable.userphoto).into(imageView);
    }

    // forgets the photos loaded so far, so that changed photos are fetched again
    public void clearCache() {
        for (String url : loadedUrls) {
            picasso.invalidate(url);
        }
        loadedUrls.clear();
    }
}
