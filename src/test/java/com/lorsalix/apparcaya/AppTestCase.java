package com.lorsalix.apparcaya;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A test of the app under Robolectric, which makes a new application for each test in one JVM: what a
 * process keeps for its life (the database helper, the preferences, the controllers' singletons and
 * the catalogue's flags)
 * is dropped after each test, as a new process would start without it. The stand-in server runs.
 */
public abstract class AppTestCase {

    private static final String[][] SINGLETONS = {
            {"com.lorsalix.apparcaya.data.preferences.ApplicationPreferences", "instance"},
            {"com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController", "mLogicPaymentController"},
            {"com.lorsalix.apparcaya.components.home.Park.Controller.PaymentController", "mPaymentController"},
            {"com.lorsalix.apparcaya.data.repository.payment.ActionController", "mActionController"},
            {"com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.RechargeController", "mRechargeController"},
            {"com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.Controller.SubscribeController", "mSubscribeController"},
            {"com.google.firebase.iid.FirebaseInstanceId", "store"},
            {"com.lorsalix.apparcaya.recursos.RestClient", "listservicesRealizado"},
            {"com.lorsalix.apparcaya.recursos.RestClient", "listRoutesRealizado"},
            {"com.lorsalix.apparcaya.recursos.RestClient", "listSubscriptionsRealizado"}};

    private ExecutorService tasks;

    @Before
    public void server() throws Exception {
        StandIn.start();
        // Robolectric plays no sound: the wheel's click is a sound of no length
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // the app's AsyncTasks run one after another, as on a device, on this test's own thread: a
        // task that an earlier test left queued does not hold them up
        tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // ButterKnife takes one click at a time and takes the next after the main thread runs: a
        // test that ended right after a click would leave clicks off for the next one
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    @After
    public void newProcess() throws Exception {
        // this test's tasks end with it: one left running would open the helper again on this
        // test's database, which Robolectric closes, and hand it to the next test
        tasks.shutdownNow();
        tasks.awaitTermination(10, TimeUnit.SECONDS);
        // every use of the helper in this test is let go, so that it closes
        Field uses = OpenHelperManager.class.getDeclaredField("instanceCount");
        uses.setAccessible(true);
        while ((int) uses.get(null) > 0) {
            OpenHelperManager.releaseHelper();
        }
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}
