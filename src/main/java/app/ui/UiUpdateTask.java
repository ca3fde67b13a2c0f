/*
 * Applies one UI change chosen by mode: 0 shows the connect button, 1 puts a fixed message in the
 * status text, and any other mode hides the button. Because it touches views, it belongs on the UI
 * thread.
 */
package app.ui;

import android.view.View;

import app.connect.ConnectCallback;

public final class UiUpdateTask implements Runnable {

    public final int mode;
    public final ConnectCallback holder;

    public UiUpdateTask(ConnectCallback holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                holder.activity.connectButton.setVisibility(View.VISIBLE);
                return;
            case 1:
                holder.activity.statusText.setText("\u8fde\u63a5\u9519\u8bef");
                return;
            default:
                holder.activity.connectButton.setVisibility(View.GONE);
                return;
        }
    }
}
