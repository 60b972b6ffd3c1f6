package app.collect;

import channels.Channel;

/**
 * Channel subclass that only passes kind to the Channel constructor.
 */
public final class ProfileInstallerAdapter extends Channel {
    public ProfileInstallerAdapter(int kind) {
        super(kind);
    }

}
