// Stand-in for the phone's device parts that Robolectric only simulates: installs the media store
// (MediaStoreStandIn, authority "media") whose published items get their media facts from ffprobe
// (MediaFacts) for MediaMetadataRetriever and MediaPlayer. Call install(context) once per
// Robolectric environment (each test, and the start) before the app touches the media store.
package device;

import android.content.Context;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public final class DeviceStandIns {
    private DeviceStandIns() {}

    /** Registers the media store for "media" (kept if already installed) and returns it. */
    public static MediaStoreStandIn install(Context context) {
        if (ShadowContentResolver.getProvider(Uri.parse("content://media")) instanceof MediaStoreStandIn) {
            return (MediaStoreStandIn) ShadowContentResolver.getProvider(Uri.parse("content://media"));
        }
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }
}
