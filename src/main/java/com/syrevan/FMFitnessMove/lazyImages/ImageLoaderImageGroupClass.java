/*
 * Fetches one image through Picasso's shared instance into a Target and, once the bitmap arrives,
 * walks every list in the map and hands it to each item whose nome_imagem equals the name given.
 * Each Target is kept in pendingTargets from the start of its load until Picasso reports success
 * or failure. A null nome_imagem matches no item, so the bitmap is then dropped.
 */
package com.syrevan.FMFitnessMove.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syrevan.FMFitnessMove.VirtualGymListClassesActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Loads a group class image and gives the bitmap to every class of the map that uses that image
public class ImageLoaderImageGroupClass {

    private Context context;
    // Picasso keeps only weak references to its targets
    private ArrayList<Target> pendingTargets = new ArrayList<>();

    public ImageLoaderImageGroupClass(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> aulas, final String nome_imagem) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removing the target on either outcome keeps finished loads from piling up in the
                // list.
                pendingTargets.remove(this);
                for (ArrayList<VirtualGymListClassesActivity.ClassesItem> items : aulas.values()) {
                    for (VirtualGymListClassesActivity.ClassesItem item : items) {
                        if (nome_imagem != null && nome_imagem.equals(item.nome_imagem)) {
                            item.setImagem(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pendingTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The target is added before the load starts, so a bitmap delivered at once from Picasso's
        // memory cache is still found and removed again.
        pendingTargets.add(target);
        // Picasso.get() is the global instance, not the one ImageLoader builds from its context.
        Picasso.get().load(url).into(target);
    }
}
