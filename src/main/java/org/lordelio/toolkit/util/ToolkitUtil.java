package org.lordelio.toolkit.util;

import javax.swing.SwingUtilities;

public class ToolkitUtil {

    /**
     * Runs the action at once on the event dispatch thread, else queues it there.
     */
    public static void invokeNowOrLater(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Runs synchronously here, so its effects are visible on return only when the caller
            // is already on the event dispatch thread.
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }
}
