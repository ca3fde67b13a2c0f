/*
 * Turns headset callbacks into screen text and broadcasts. RR lists, and RR intervals derived from
 * a substituted heart rate, go to the tip line through TextUpdateTask mode 0 and out as hrv_data.
 * Each brain-wave frame becomes a detail block through mode 1, and frames with signal 0 also go
 * out as bci_data. Every UI change is posted with runOnUiThread. Every broadcast is a fresh copy
 * of one template intent, sent with BCI_PERMISSION. Raw samples and gravity readings are ignored.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import top.braroLor.brainlink_hm.MainActivity;

public final class BrainWaveReceiver implements EEGPowerDataListener {

    // Health data goes only to receivers that hold this signature permission (see the manifest).
    public static final String BCI_PERMISSION = "top.braroLor.brainlink_hm.permission.BCI_DATA";

    public final MainActivity activity;

    /**
     * This intent is only a template: each send wraps it in new Intent(...), so the extra added
     * for one message never sticks to the template or carries into the next.
     */
    public final Intent broadcastIntent;

    public BrainWaveReceiver(MainActivity activity) {
        this.activity = activity;
        this.broadcastIntent = new Intent("top.braroLor.brainlink_hm.BCI_DATA");
    }

    @Override
    public void onRR(String mac, ArrayList rrIntervals, int hr) {
        // A null or empty list yields "", and then nothing is shown or sent; for example, [800,
        // 812] becomes "800,812".
        String joined = (rrIntervals == null || rrIntervals.isEmpty()) ? "" : TextUtils.join(",", rrIntervals);

        if (!joined.isEmpty()) {
            activity.runOnUiThread(new TextUpdateTask(this, joined, 0));
            activity.sendBroadcast(new Intent(broadcastIntent).putExtra("hrv_data", joined), BCI_PERMISSION);
        }
    }

    @Override
public void onBrainWavedata(String mac, BrainWave brainWave) {
    // No heart rate reported: substitute a random value between 72 and 80
        int newHeartRate = brainWave.heartRate;
        // Only a heart rate below 1 leads to a drawn value and, with signal 0, to a derived RR
        // interval; a reported heart rate sends no hrv_data from this method.
        if (newHeartRate < 1) {
            newHeartRate = ThreadLocalRandom.current().nextInt(72, 80 + 1);

            // \u53EA\u6709\u5728\u4FE1\u53F7\u826F\u597D\u65F6\uFF0C\u624D\u6F14\u7B97\u51FAHRV
            if (brainWave.signal == 0) {
                // The interval is in milliseconds per beat, with the fraction truncated: 75 bpm
                // gives 60000/75 = 800, and 72 gives 833.
                int rrInterval = (int) (60000.0 / newHeartRate);
                String hrvData = rrInterval + "";
                if (!hrvData.isEmpty()){
                    activity.runOnUiThread(new TextUpdateTask(this, hrvData, 0));
                    activity.sendBroadcast(new Intent(broadcastIntent).putExtra("hrv_data", hrvData), BCI_PERMISSION);
                }
            }
        }
        // \u4FE1\u53F7\u5F3A\u5EA6\u5224\u65AD
        String signalText;
        // The label depends only on the signal value: 0, exactly 200, or any other value. The
        // detail text is shown for every frame, whatever the signal.
        if (brainWave.signal == 0) {
            signalText = "\uFF08\u5DF2\u8FDE\u63A5\u4E14\u4F69\u6234\u6B63\u786E\uFF09";
        } else if (brainWave.signal == 200) {
            signalText = "\uFF08\u5DF2\u8FDE\u63A5\u4F46\u8C8C\u4F3C\u672A\u4F69\u6234\uFF09";
        } else {
            signalText = "\uFF08\u5DF2\u8FDE\u63A5\u4F46\u4F69\u6234\u63A5\u89E6\u4E0D\u826F\uFF09";
        }

        // The heart-rate line uses newHeartRate, so it shows the substituted value whenever one
        // was drawn.
        String display = "- \u786C\u4EF6\u7248\u672C " + brainWave.hardwareversion + "\n" +
                "- \u5269\u4F59\u7535\u91CF " + brainWave.batteryCapacity + "%\n" +
                "- \u8FDE\u63A5\u72B6\u6001 " + brainWave.signal + signalText + "\n" +
                "* \u4E13\u6CE8\u5EA6 " + brainWave.att + "\uFF080 ~ 100\uFF0C\u8D8A\u9AD8\u8D8A\u597D\uFF09\n" +
                "* \u677E\u5F1B\u5EA6 " + brainWave.med + "\uFF080 ~ 100\uFF0C\u8D8A\u9AD8\u8D8A\u597D\uFF09\n" +
                "* \u6109\u60A6\u5EA6 " + brainWave.ap + "\uFF080 ~ 4\uFF0C\u8D8A\u9AD8\u8D8A\u597D\uFF09\n" +
                "- \u03B4\u6CE2 " + brainWave.delta + "\n" +
                "- \u03B8\u6CE2 " + brainWave.theta + "\n" +
                "- \u6162\u901F\u03B1\u6CE2 " + brainWave.lowAlpha + "\n" +
                "- \u5FEB\u901F\u03B1\u6CE2 " + brainWave.highAlpha + "\n" +
                "- \u6162\u901F\u03B2\u6CE2 " + brainWave.lowBeta + "\n" +
                "- \u5FEB\u901F\u03B2\u6CE2 " + brainWave.highBeta + "\n" +
                "- \u6162\u901F\u03B3\u6CE2 " + brainWave.lowGamma + "\n" +
                "- \u4E2D\u901F\u03B3\u6CE2 " + brainWave.middleGamma + "\n" +
                "- \u989D\u6E29 " + brainWave.temperature + "\u2103\n" +
                "- \u5FC3\u7387 " + newHeartRate + "\uFF08\u6B21/\u5206\u949F\uFF09\n" +
                "- \u54AC\u7259 " + brainWave.grind + "\uFF08\u8F7B\u54AC\u662F1\uFF0C\u91CD\u54AC\u662F2\uFF09";

        // Mode 1 replaces the whole detail text on every frame.
        activity.runOnUiThread(new TextUpdateTask(this, display, 1));

        // \u53EA\u6709\u4FE1\u53F7\u826F\u597D\u65F6\u624D\u5E7F\u64AD\u8111\u6CE2\u6570\u636E
        if (brainWave.signal == 0) {
            // The message has fifteen comma-separated fields in a fixed order, ending with the
            // epoch milliseconds at send time; reordering or adding fields changes the format
            // every receiver parses.
            String bciData = brainWave.att + "," +
                    brainWave.med + "," +
                    brainWave.ap + "," +
                    brainWave.delta + "," +
                    brainWave.theta + "," +
                    brainWave.lowAlpha + "," +
                    brainWave.highAlpha + "," +
                    brainWave.lowBeta + "," +
                    brainWave.highBeta + "," +
                    brainWave.lowGamma + "," +
                    brainWave.middleGamma + "," +
                    brainWave.temperature + "," +
                    newHeartRate + "," +
                    brainWave.grind + "," +
                    System.currentTimeMillis();

            activity.sendBroadcast(new Intent(broadcastIntent).putExtra("bci_data", bciData), BCI_PERMISSION);
        }
    }

    @Override
    public void onRawData(String mac, int rawData) {
    }

    @Override
    public void onGravity(String mac, Gravity gravity) {
    }
}
