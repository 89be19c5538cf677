package notification;

/**
 * Expanded-text style for NotificationBuilder.
 */
public final class BigTextStyle {
    public CharSequence bigText;
}
