/*
 * Lets Picasso load thumbnails for URIs with the "video" scheme. The URI path goes to
 * ThumbnailUtils for a micro-size frame, and the result is reported as loaded from disk.
 */
package incredible.apps.mp3videoconverter.media;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class VideoRequestHandler extends RequestHandler {

    public static String SCHEME = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return (SCHEME.equals(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) {
        Bitmap thumbBmp = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        return new Result(thumbBmp, Picasso.LoadedFrom.DISK);
    }
}
