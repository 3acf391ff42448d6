/*
 * Shows a bitmap full screen in a pannable, zoomable SubsamplingScaleImageView on a white
 * background. The dialog closes on back, on a touch outside it, or on a tap on the image itself.
 */
package com.jalreza.de.units;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalreza.de.R;

public class ImageDialog extends Dialog {
    private Context context;
    private Bitmap bitmap;


    public ImageDialog(Context context, Bitmap bitmap) {
        super(context, R.style.dialog_fullscreen_default_anim);
        this.context = context;
        this.bitmap = bitmap;

        setCancelable(true);
        setCanceledOnTouchOutside(true);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is built in onCreate from the bitmap passed to the constructor, which the
        // dialog keeps referenced for its lifetime.
        SubsamplingScaleImageView picture = new SubsamplingScaleImageView(context);

        picture.setImage(ImageSource.bitmap(bitmap));
        picture.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
        setContentView(picture);

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap anywhere on the picture closes the dialog, in addition to the
                // cancel options set in the constructor.
                dismiss();
            }
        });
    }
}
