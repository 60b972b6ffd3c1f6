// Stand-in for the device's media decoder behind MediaMetadataRetriever: Robolectric's retriever
// accepts any data source, while on the phone a source that no decoder can read (a missing item, a
// file that isn't media) fails in setDataSource. Facts come from MediaFacts (ffprobe).
package device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class RetrieverShadow extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            throw new IllegalArgumentException("setDataSource failed: " + uri);
        }
    }
}
