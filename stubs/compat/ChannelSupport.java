// Stand-in for the step that the service takes before it makes its notification channel: not the
// real library. The service uses the framework's own NotificationChannel, so there is nothing to
// prepare.
package compat;

public final class ChannelSupport {
    private ChannelSupport() {
    }

    public static void prepare() {
    }
}
