/*
 * Tells its listeners when the soft keyboard opens or closes, judged by how much of the root view
 * the window leaves visible: more than a fifth hidden counts as open. Only changes are reported.
 */
package digital.layers.Portal;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public class KeyboardListener {
    public interface Listener {
        void onKeyboardToggled(boolean open);
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private boolean open = false;

    public KeyboardListener(View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            int height = rootView.getRootView().getHeight();
            boolean isOpen = height - visible.bottom > height / 5;
            if (isOpen == open) return;
            open = isOpen;
            for (Listener listener : listeners) {
                listener.onKeyboardToggled(isOpen);
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
