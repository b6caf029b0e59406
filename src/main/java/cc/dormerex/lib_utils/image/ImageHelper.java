package cc.dormerex.lib_utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmaps from the web app: downloaded, decoded from base64, or made small enough for WeChat's
 * thumbnails.
 */
public class ImageHelper {

    /**
     * Downloads an image; null when it can't be had.
     */
    public static Bitmap getBitmap(String url) {
        try (InputStream stream = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes base64 image data, with or without a "data:image/...;base64," prefix; null when it
     * isn't an image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        try {
            String data = base64Data.startsWith("data:") ? base64Data.substring(base64Data.indexOf(',') + 1) : base64Data;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A mini program card's cover: at most 550 px a side and 128 KB as JPEG.
     */
    public static Bitmap compressThumb550128(Bitmap bitmap) {
        return compressThumb(bitmap, 550, 128 * 1024);
    }

    /**
     * A message's thumbnail: at most 150 px a side and 32 KB as JPEG.
     */
    public static Bitmap compressThumb15032(Bitmap bitmap) {
        return compressThumb(bitmap, 150, 32 * 1024);
    }

    /**
     * Scales the bitmap down until it fits maxSide and its JPEG (quality 85, as WeChat's SDK
     * writes thumbnails) fits maxBytes.
     */
    private static Bitmap compressThumb(Bitmap bitmap, int maxSide, int maxBytes) {
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        while (true) {
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            if (out.size() <= maxBytes || thumb.getWidth() == 1 && thumb.getHeight() == 1) {
                return thumb;
            }
            scale *= 0.8f;
        }
    }
}
