// Stand-in for the support library's NotificationCompat.Builder: only the members this app calls, on the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            // Goes straight to the framework setter, added in API 21; the support library's
            // builder also works below that level.
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean showWhen) {
            builder.setShowWhen(showWhen);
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
