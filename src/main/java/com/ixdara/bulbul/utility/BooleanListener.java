package com.ixdara.bulbul.utility;

/**
 * A flag that tells its listener each time it is set.
 */
public class BooleanListener {
    private boolean loaded;
    private Listener listener;

    public interface Listener {
        void onChanged(boolean value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        if (listener != null) {
            listener.onChanged(loaded);
        }
    }
}
