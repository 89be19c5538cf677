// Stand-in for the notification compat layer: not the real library. The service uses the
// framework's own NotificationChannel, so there is nothing to prepare.
package compat;

public final class ChannelSupport {
    private ChannelSupport() {
    }

    public static void prepare() {
    }
}
