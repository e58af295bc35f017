package ag.a24h.tools;

import android.view.KeyEvent;

// общие методы обработки клавиш и фокуса
public interface Common {
    /**
     * Returns true when the key was handled.
     */
    boolean dispatchKeyEvent(KeyEvent event);   // нажатие на клавиши
    boolean focus();
}
