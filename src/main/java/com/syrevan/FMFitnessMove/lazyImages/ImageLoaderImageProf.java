package com.syrevan.FMFitnessMove.lazyImages;

import android.content.Context;

// Loads the employees' (teachers') photos
public class ImageLoaderImageProf extends ImageLoader {

    public ImageLoaderImageProf(Context context) {
        super(context);
    }
}
