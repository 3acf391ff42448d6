/*
 * Takes a JPEG path from the launching intent, decodes it, applies its EXIF orientation, and draws
 * a logo, a half-transparent bar and a label onto a mutable copy. The SelfieType extra picks both
 * the logo and the label. The result is shown in the ImageView and written back over the same file
 * as a JPEG. The share button exposes that file through a FileProvider and opens a chooser, while
 * cancel and back delete it. Without the path extra the activity returns RESULT_CANCELED and
 * finishes.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
    Preview for the picture before sharing it.
   
 */
public class ImagePreviewActivity extends Activity {
    
    /**
     * Picks the label string and the logo drawn in onCreate; a missing extra leaves the PRACTICE
     * defaults in place.
     */
    enum SelfieType {
        THEORY,
        PRACTICE
    }
    
    /**
     * Set in onCreate from the "ImagePreviewPath" extra and read later by onBackPressed and the
     * share listener; stays null when the extra is absent.
     */
    private String imagePath = null;
    
    /**
        Rotate a bitmap + consider exif info
     */
    @Nullable
    private Bitmap rotateBitmap(Bitmap source, int aExifOrientation) {
        
        // Each rotating or mirroring EXIF value builds a matrix; ORIENTATION_NORMAL,
        // ORIENTATION_UNDEFINED and unknown values return the same bitmap object with no copy.
        Matrix matrix = new Matrix();
        switch (aExifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Minus 90 degrees is the same turn as 270 degrees clockwise.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return source;
        }
    
        try {
            // For 90 and 270 degree turns the new bitmap has width and height swapped; after
            // success the source is recycled, so the caller must use only the returned reference.
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError the source comes back unrotated and is not recycled.
            return source;
        }
    }
    
    // scales the text size so that the text fills the given width
    private static void fitTextToWidth( Paint paint, float width, String text ) {
        
        // Measures the text at size 100 and scales the size in proportion, so text 500 px wide at
        // size 100 with a target width of 700 gets size 140.
        final float testTextSize = 100f;

        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * width / bounds.width();
        paint.setTextSize(desiredTextSize);
    }
    
    //delete picture file on back pressed
    @Override
    public void onBackPressed() {
        // delete() returns false if the file is already gone; the result is only logged.
        boolean deleted = (new File(imagePath)).delete();
        Log.d("ImagePreviewActivity", "was file deleted? " + (deleted ? "yes" : "no"));
        
        // Called after the delete so the file is removed before the activity finishes.
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        
        final Button buttonShare = findViewById(R.id.imagePreviewButtonShare);
        final Button buttonCancel = findViewById(R.id.imagePreviewButtonCancel);
        final ImageView imagePreviewImage = findViewById(R.id.imagePreviewImage);
        
        Bundle extras = getIntent().getExtras();
        if (( extras != null) && (extras.containsKey("ImagePreviewPath"))) {
            // get image path
            imagePath = extras.getString("ImagePreviewPath"); //path to original jpeg
            
            // get selfie type
            SelfieType mSelfieType = SelfieType.PRACTICE;
            int cSelfieTypeText = R.string.cSETTINGS_SELFIE_PRACTICE;
            {
                // A non-null value is cast to SelfieType; without it the PRACTICE label and logo
                // are used.
                final Serializable s = extras.getSerializable("SelfieTypeKey");
                if (s != null) {
                    mSelfieType = (SelfieType) s;
                    switch (mSelfieType) {
                        // The default label sits with PRACTICE, so any value other than THEORY
                        // gets the practice text.
                        default:
                        case PRACTICE:
                            cSelfieTypeText = R.string.cSETTINGS_SELFIE_PRACTICE;
                            break;
                        case THEORY:
                            cSelfieTypeText = R.string.cSETTINGS_SELFIE_THEORY;
                            break;
                    }
                }
            }
            
            
            // Resolved once, then used both to size the font and to draw.
            final String selfieText = ImagePreviewActivity.this.getString(cSelfieTypeText);
            
            // create bitmap from path
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            // An IOException leaves exif null, and the rotation step is skipped.
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            if (exif != null) {
                // A missing tag reads as 0 (ORIENTATION_UNDEFINED), which rotateBitmap returns
                // unchanged.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                bitmap = rotateBitmap(bitmap, orientation);
            }
            
            // get copy (to be able to draw on it)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            
            // create a new Canvas instance from bitmap
            Canvas mCanvas = new Canvas(bitmap);
            
            // Taken from the rotated, mutable copy, so these dimensions match the orientation that
            // is displayed.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
//TODO finalize design on painted shape
            int actualPaintTextPosX;
            int actualPaintTextPosY;
            if (w < h) { //so far: portrait mode for images
                // Integer math: h = 1003 gives 1003/5 = 200, times 4 = 800. Both branches give the
                // same position.
                actualPaintTextPosY = h / 5 * 4; //80% of height
                actualPaintTextPosX = w / 16; //1/16th of width
            } else {
                actualPaintTextPosY = h / 5 * 4; //80% of height
                actualPaintTextPosX = w / 16; //1/16th of width
            }
            
            Paint mPaint = new Paint();
            
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/kalamregular.ttf");
            mPaint.setTypeface(typeface);
            mPaint.setColor(0xFFFFFFFF);
            // With w = 800 the target width is 800/8*7 = 700; starting at x = 800/16 = 50, the
            // text ends at 750, leaving equal 50 px margins.
            ImagePreviewActivity.fitTextToWidth(mPaint, w / 8 * 7, selfieText);
            mPaint.setAntiAlias(true);
            
            // half transparent black background behind the text
            Paint mBackgroundPaint = new Paint();
            // Alpha 0x80 is about half opacity over black.
            mBackgroundPaint.setColor(0x80000000);
            
            int selfieLogoWidth;
            int selfieLogoHeight;
            int selfieLogoPosX;
            int selfieLogoPosY;
            Bitmap selfieLogo;
            if (mSelfieType.equals(SelfieType.THEORY)) {
                selfieLogo = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon_selfie);
                
                // The logo is square, sized from the shorter side: a 1080x1920 canvas gives 1080/5
                // = 216, minus 20 = 196, placed at x = 1080-196-35 = 849, which is 35 px from the
                // right and top.
                if (mCanvas.getWidth() > mCanvas.getHeight()) {
                    selfieLogoHeight = mCanvas.getHeight() / 5;
                } else {
                    selfieLogoHeight = mCanvas.getWidth() / 5;
                }
                
                selfieLogoWidth = selfieLogoHeight - 20;
                selfieLogoHeight = selfieLogoHeight - 20;
                selfieLogoPosX = mCanvas.getWidth() - selfieLogoWidth - 35;
                selfieLogoPosY = 35;
                
                selfieLogo = Bitmap.createScaledBitmap(selfieLogo, selfieLogoWidth, selfieLogoHeight, false);
            }
            else {
                selfieLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                // Keeps the logo's aspect ratio; its width is half the canvas in portrait or a
                // third in landscape, minus 20. A 1080 px portrait canvas gives width 520 at x =
                // 540-20 = 520, and a logo with ratio 2.0 gets height 260.
                double logoAspectRatio = (double)selfieLogo.getWidth()/selfieLogo.getHeight();
                int widthDivisor = mCanvas.getWidth() > mCanvas.getHeight() ? 3 : 2;
                selfieLogoWidth = mCanvas.getWidth()/widthDivisor - 20;
                selfieLogoHeight = (int) ((double)selfieLogoWidth/logoAspectRatio);
                selfieLogoPosX = (int) ((double)mCanvas.getWidth()*(widthDivisor - 1)/widthDivisor)-20;
                selfieLogoPosY = 35;
                selfieLogo = Bitmap.createScaledBitmap(selfieLogo, selfieLogoWidth, selfieLogoHeight, false);
            }

            // The logo is drawn first, so the bar and text are painted over it where they overlap.
            Paint m2 = new Paint();
            mCanvas.drawBitmap(selfieLogo, selfieLogoPosX, selfieLogoPosY
                            , m2);
            
            // draw background bar behind the text
            mCanvas.drawRect(0, actualPaintTextPosY - mPaint.getTextSize()*1.5F
                    , w, (float)(actualPaintTextPosY + mPaint.getTextSize())
                    , mBackgroundPaint);
            
            // draw text
            mCanvas.drawText(selfieText, actualPaintTextPosX, actualPaintTextPosY, mPaint);
            
            // The bar reaches from 1.5 text sizes above the baseline to one text size below it,
            // across the full width. The same bitmap instance shown here is the one compressed to
            // the file below.
            imagePreviewImage.setImageBitmap(bitmap);
            
            //replace file and save there
            {
                // The original file is deleted and rewritten with the composed pixels, which are
                // already rotated. Bitmap.compress writes no EXIF orientation tag, so none is
                // needed.
                File f = new File( imagePath );
                if (f.exists()) { f.delete(); }
                
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    // Quality 90 of 100; any failure is only printed, and the preview stays on
                    // screen.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        } else {
            // Tells the caller that nothing was produced, then closes the activity.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        
        buttonShare.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imagePath is read when the button is clicked, not when the listener is created.
                File imageFile = new File(imagePath);
                
                // getUriForFile throws IllegalArgumentException unless a provider with this
                // authority covers the file's directory.
                Uri fileUri = FileProvider.getUriForFile(
                        ImagePreviewActivity.this,
                        "de.jalreza.lite.fileprovider",
                        imageFile);
                
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                // Every activity that can receive ACTION_SEND of image/jpeg is granted read
                // access, since the target picked in the chooser is not known in advance.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ImagePreviewActivity.this.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(shareIntent, ImagePreviewActivity.this.getResources().getString(R.string.cSHARE_YOUR_PICTURE)));
            }
        });
        
        buttonCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Cancel reuses the back path, so the file is deleted in the same way.
                ImagePreviewActivity.this.onBackPressed();
            }
        });
        
    }
    
}
