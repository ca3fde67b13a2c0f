/*
 * Applies text to the receiver's activity. Mode 0 shows it after a fixed label in tipText, and any
 * other mode replaces detailText entirely.
 */
package app.ui;

public final class TextUpdateTask implements Runnable {

    public final int mode;
    public final BrainWaveReceiver receiver;
    public final String text;

    public TextUpdateTask(BrainWaveReceiver receiver, String text, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                receiver.activity.tipText.setText("- \u5fc3\u7387\u53d8\u5f02\u6027hrv " + text);
                return;
            default:
                receiver.activity.detailText.setText(text);
        }
    }
}
