/*
 * Draws a screen edge to edge: the given view is padded by the system bars' insets, so its content
 * stays clear of them, while its background colour fills the space behind the bars.
 */
package digital.layers.Portal.Plugins;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdge {
    private final View view;

    public EdgeToEdge(View view) {
        this.view = view;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }
}
