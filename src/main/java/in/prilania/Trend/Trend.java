/*
 * Turns a base64 string into a bitmap, flattens it to one int per pixel, and passes the width,
 * height and pixels to the driver's printBitmap. It reaches the driver through the DriverManager
 * singleton.
 */
package in.prilania.Trend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fentavel.sdk.DriverManager;

/**
 * Prints images on the terminal's printer, through the driver that DriverManager holds.
 */
public class Trend {

    private final Activity activity;

    public Trend(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes a base64 image and prints it. Throws IllegalArgumentException for a string that is
     * not base64 or not an image, and prints nothing then.
     */
    public void printBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels with a stride of width packs the rows back to back, so pixel (x, y) sits at y
        // * width + x. For example, a 3 by 2 image gives 6 ints, with row 1 starting at index 3.
        // Each int is a packed ARGB colour.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        DriverManager.getInstance().getSmartPosJni().printBitmap(width, height, pixels);
    }
}
