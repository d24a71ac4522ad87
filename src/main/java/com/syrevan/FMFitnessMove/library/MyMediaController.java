/*
 * MediaController whose controls stay visible once shown.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MyMediaController extends MediaController {
    public MyMediaController(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public MyMediaController(Context context, boolean useFastForward){
        super(context,useFastForward);
    }

    public MyMediaController(Context context){
        super(context);
    }

    /**
     * Any requested timeout is replaced by 0, which MediaController treats as staying visible
     * until hide is called.
     */
    @Override
    public void show(int timeout) {
        super.show(0);
    }
}
