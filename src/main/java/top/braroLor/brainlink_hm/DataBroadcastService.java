/*
 * Runs a foreground service whose only visible effect is an ongoing, low-importance notification.
 * onCreate first registers the notification channel and then posts the notification through
 * startForeground. onStartCommand asks the system to restart the service if it is killed, onBind
 * refuses binding, and onDestroy removes the notification.
 */
package top.braroLor.brainlink_hm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DataBroadcastService extends Service {

    // --- 服务的生命周期方法 ---

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification is posted, and its id must match the
        // "BrainLink_Channel" given to the builder below, or Android 8 and later will not show the
        // notification.
        createNotificationChannel();

        // 1. 获取一个通知构建器（用来设置外观和行为）
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BrainLink_Channel");

        // 2. 设置通知的各种属性
        builder.setContentTitle("脑波数据采集中")
                .setContentText("正在持续监测脑波信号...")
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)                // 设置通知不能被滑动删除
                .setOnlyAlertOnce(true)          // 只在首次显示时提醒
                .setAutoCancel(false)            // 防止点击后自动取消
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // 3. 完成构建
        android.app.Notification notification = builder.build();

        // 4. 将当前的服务设置为“前台服务”（不容易被系统杀死）
        startForeground(1234, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { // 每次启动服务时都会被调用
        // 返回 START_STICKY 表示如果服务被杀掉，系统会尝试重新启动它
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE); // 移除前台服务通知
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only ever started and stopped.
        return null;
    }

    // --- 通知渠道创建 ---

    private void createNotificationChannel() {
        String channelName = "脑波监测服务";
        String description = "脑波数据实时采集服务";
        // Registering a channel id that already exists does not create a second channel, so
        // running this on every onCreate does no harm.
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "BrainLink_Channel",
                channelName,
                NotificationManager.IMPORTANCE_LOW // 低重要性，静默通知
        );
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }
}
