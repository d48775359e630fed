/*
 * A started service that waits 5 seconds on each start command and then loads Storage and reads
 * the current bonus from CatUtils. When the bonus is the every-Friday or every-Tuesday kind, it
 * posts a notification that opens Main. sendNotif keeps itself running every 5 minutes through a
 * Timer. lastBonusDate is held in the service object and limits it to one notification per day of
 * year while that object lives.
 */
package ru.telbevex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kernel.utils.Trace;

import ru.telbevex.Main;
import ru.telbevex.R;
import ru.telbevex.Storage;
import ru.telbevex.utils.CatUtils;
import ru.telbevex.vo.BonusVO;

public class CatService extends Service {
    /**
     * Time of the last notification posted; null until the first one.
     */
    private GregorianCalendar lastBonusDate;
    NotificationManager nm;
    Storage storage;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Trace.log("CatService.onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Delays each start by 5 seconds; onStartCommand runs on the app's main thread, so
            // that thread is held for the wait.
            TimeUnit.SECONDS.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendNotif();
        Trace.log("CatService.onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending 5-minute recheck.
        if (timer != null) timer.cancel();
        Trace.log("CatService.onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Trace.log("CatService.onBind");
        // Returns no binder; the service is only started.
        return null;
    }


    /**
     * Reschedules itself every 5 minutes on a new Timer before doing the work, so the chain keeps
     * going even if the rest throws; each start command replaces the pending check, and destroy
     * cancels it.
     */
    synchronized void sendNotif() {
        // Runs from onStartCommand and from the Timer's own thread, so the method is synchronized.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                sendNotif();
            }
        };

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(tt, 300000);

        if(storage == null) {
            storage = new Storage(this);
        }

        // Storage is made once but loaded on every pass, before CatUtils.getBonus is read.
        storage.load();

        BonusVO bonus = CatUtils.getBonus();

        Trace.log("CatService.sendNotif().getBonus", CatUtils.getBonus().id, CatUtils.getBonus().message);

        if(bonus.id == BonusVO.EVERY_FRIDAY || bonus.id == BonusVO.EVERY_TUESDAY) {
            GregorianCalendar currentDate = new GregorianCalendar();

            // Notify at most once per day
            if(lastBonusDate == null || (lastBonusDate != null && lastBonusDate.get(GregorianCalendar.DAY_OF_YEAR) != currentDate.get(GregorianCalendar.DAY_OF_YEAR))) {
                // Recorded before the notification is built, so later passes on the same day skip
                // it.
                lastBonusDate = currentDate;
                Notification notif = new Notification(R.drawable.icon, bonus.getFormatNotify(),
                        System.currentTimeMillis());

                Intent intent = new Intent(this, Main.class);

                // Tapping the notification opens Main.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

                notif.setLatestEventInfo(this, getString(R.string.app_title),
                        bonus.getFormatNotify(), pIntent);

                // The notification is removed when tapped.
                notif.flags |= Notification.FLAG_AUTO_CANCEL;

                // Fixed id 1, so each new notification replaces the one shown.
                nm.notify(1, notif);
            }
        }
    }
}
