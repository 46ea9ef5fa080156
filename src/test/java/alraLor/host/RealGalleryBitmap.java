package alraLor.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host fix: Robolectric answers a blank 100x100 bitmap for any uri; a device decodes the picture the uri holds. */
@Implements(MediaStore.Images.Media.class)
public class RealGalleryBitmap {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
		try (InputStream in = cr.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
