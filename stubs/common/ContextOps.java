/*
 * Stand-in for EmojiCompat's metadata loader callback (EmojiCompat.MetadataRepoLoaderCallback):
 * told the loaded emoji font, or why it could not be loaded.
 */
package common;

import java.nio.ByteBuffer;

public abstract class ContextOps {
    public abstract void onLoaded(ByteBuffer font);

    public abstract void onFailed(Throwable throwable);
}
