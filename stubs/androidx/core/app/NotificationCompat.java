// Stand-in for androidx.core's NotificationCompat (not served by the registries here): only the
// members this module calls, each handed to the framework's android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
  public static final String CATEGORY_PROGRESS = Notification.CATEGORY_PROGRESS;
  @SuppressWarnings("deprecation")
  public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

  public static class Builder {
    private final Notification.Builder builder;

    public Builder(Context context, String channelId) {
      // Calls the framework's two-argument constructor, which exists only from API 26; the
      // androidx builder takes a channel id on every API level and ignores it below 26.
      builder = new Notification.Builder(context, channelId);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setContentInfo(CharSequence info) {
      builder.setContentInfo(info);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setPriority(int priority) {
      builder.setPriority(priority);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
      builder.setOnlyAlertOnce(onlyAlertOnce);
      return this;
    }

    public Builder setSilent(boolean silent) {
      // The framework's setSilent exists only from API 31, while the androidx builder accepts it
      // on older versions too.
      builder.setSilent(silent);
      return this;
    }

    public Builder setShowWhen(boolean show) {
      builder.setShowWhen(show);
      return this;
    }

    public Builder setWhen(long when) {
      builder.setWhen(when);
      return this;
    }

    public Builder setUsesChronometer(boolean uses) {
      builder.setUsesChronometer(uses);
      return this;
    }

    public Builder setChronometerCountDown(boolean countDown) {
      builder.setChronometerCountDown(countDown);
      return this;
    }

    public Builder setCategory(String category) {
      builder.setCategory(category);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate) {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
