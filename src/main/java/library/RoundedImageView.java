/*
 * Turns whatever drawable the view holds into a bitmap in onDraw and passes it, with the view's
 * width, to getCroppedBitmap, which scales it to a square and masks it to a circle. The view's
 * height plays no part in the circle's size, and a new output bitmap is made on every draw.
 */
package library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle as wide as the view.
 */
public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A missing drawable leaves nothing to draw, and a zero size would make
        // Bitmap.createBitmap throw, since it needs a width and height above zero.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size, such as a plain color that reports -1, are
            // rendered at the view's size instead.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(c);
        }

        canvas.drawBitmap(getCroppedBitmap(bitmap, getWidth()), 0, 0, null);
    }

    /**
     * Returns the picture scaled to size x size pixels and cut to the circle inside that square.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int size) {
        Bitmap scaled = bmp;
        if (bmp.getWidth() != size || bmp.getHeight() != size) {
            scaled = Bitmap.createScaledBitmap(bmp, size, size, true);
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The filled circle is drawn first; with SRC_IN the picture then shows only where the
        // circle is, so the corners stay transparent. For size 100 the circle is centred at (50,
        // 50) with radius 50.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);

        return output;
    }
}
