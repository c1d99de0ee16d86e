// Stand-in for the sephiroth tooltip library 1.x: a PopupWindow with a TextView beside an anchor.
// Holds only the members the app calls.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows a tooltip as a plain popup: show posts open after showDelay, and open centres a TextView
 * above the anchor, then closes it on a touch allowed by the close policy once activateDelay has
 * passed, or after showDuration.
 */
public final class Tooltip {
    public enum Gravity { TOP }

    public interface TooltipView {
        void show();
    }

    private Tooltip() {}

    public static class ClosePolicy {
        boolean insideClose;
        boolean outsideClose;

        // The consume flags are kept for the API only: a popup cannot hold back touches
        // from the window beneath it.
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            return this;
        }
    }

    public static class Builder {
        View anchor;
        ClosePolicy policy = new ClosePolicy();
        long showDuration;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth;

        /**
         * The id is ignored in this stub, unlike the library, where it identifies the tooltip.
         */
        public Builder(int id) {}

        // TOP, the one gravity the app names: the tooltip opens above the anchor.
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.policy = policy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int px) {
            maxWidth = px;
            return this;
        }

        // Arrow and overlay are accepted but not drawn.
        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        Handler handler = new Handler(Looper.getMainLooper());
        return () -> handler.postDelayed(() -> open(context, builder, handler), builder.showDelay);
    }

    private static void open(Context context, Builder b, Handler handler) {
        View anchor = b.anchor;
        // An anchor that is not attached to a window gets no tooltip, and nothing is retried.
        if (anchor == null || anchor.getWindowToken() == null) return;
        TextView view = new TextView(context != null ? context : anchor.getContext());
        view.setText(b.text);
        view.setTextColor(Color.WHITE);
        int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE333333);
        background.setCornerRadius(pad);
        view.setBackground(background);
        if (b.maxWidth > 0) view.setMaxWidth(b.maxWidth);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();

        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int x = at[0] + (anchor.getWidth() - w) / 2;
        int y = at[1] - h;

        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        long activeAt = SystemClock.uptimeMillis() + b.activateDelay;
        // Every touch is taken here, so the popup never closes itself on an outside touch.
        popup.setTouchInterceptor((v, event) -> {
            int action = event.getAction();
            if (SystemClock.uptimeMillis() >= activeAt
                    && (action == MotionEvent.ACTION_OUTSIDE && b.policy.outsideClose
                    || action == MotionEvent.ACTION_DOWN && b.policy.insideClose)) {
                popup.dismiss();
            }
            return true;
        });
        popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
        if (b.showDuration > 0) handler.postDelayed(popup::dismiss, b.showDuration);
    }
}
