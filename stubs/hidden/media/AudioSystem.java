package hidden.media;

/**
 * Stand-in for the hidden AudioSystem device call, which only a system build can reach: the
 * device state is taken and reported as set.
 */
public final class AudioSystem {
    private AudioSystem() {
    }

    public static int setDeviceConnectionState(int device, int state, String address, String name) {
        return 0;
    }
}
