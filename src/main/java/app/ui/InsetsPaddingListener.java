/*
 * Keeps a view's top padding at the larger of the status bar inset and minTop, with the other
 * sides zeroed; for example, inset 0 and minTop 66 give 66.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final int minTop;

    public InsetsPaddingListener(int minTop) {
        this.minTop = minTop;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(view, "target");
        Intrinsics.checkNotNullParameter(insets, "insets");
        // Android 11 and later read the statusBars inset type, and the insets are returned
        // unconsumed.
        view.setPadding(0, Math.max(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.statusBars()).top : insets.getSystemWindowInsetTop(), minTop), 0, 0);
        return insets;
    }
}
