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

    protected Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        loadedUrls.add(url);
        // no photo (e.g. a protected client): Picasso refuses an empty path, a null one shows the placeholder
        if (url != null && url.trim().isEmpty()) url = null;
        Picasso.get().load(url).placeholder(R.drawable.userphoto).error(R.drawable.userphoto).into(imageView);
    }

    // forgets the photos loaded so far, so that changed photos are fetched again
    public void clearCache() {
        for (String url : loadedUrls) {
            Picasso.get().invalidate(url);
        }
        loadedUrls.clear();
    }
}
