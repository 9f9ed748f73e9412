/*
 * Runs the services that the code under test starts and records the local broadcasts they send.
 * The constructor replaces the shared LocalBroadcastManager and registers one receiver for the
 * given actions. startNext takes Robolectric's queued starts one at a time and sends each to a
 * service controller kept per class. runUntil repeats two steps, running queued starts and then
 * idling the main looper, until a test's condition holds. The services map, the start id counter
 * and the broadcast list belong to one Host, and each test instance builds its own.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services that the app starts, which Robolectric only records:
 * each started intent goes to its service, one running instance a class, as on a device. Also
 * records the app's local broadcasts.
 */
final class Host
{
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order and never cleared by Host itself; callers clear it between steps
     * when they need only the latest broadcasts.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by service class, with create() already run on each controller, so later starts reach
     * the same instance and onCreate does not run again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all service classes, incremented before use: the first start gets id 1, the
     * second gets id 2, whatever its class.
     */
    private int startId;

    Host(String... actions)
    {
        // The LocalBroadcastManager instance outlives a test's application; each test gets its own.
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulling the static field makes the getInstance call below build a new manager for
            // this context, so this must come before the receiver is registered.
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // A filter passes only when it holds every category of the intent, so adding DEFAULT also
        // lets intents that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A Host built with no actions registers a filter that no action matches, so its broadcast
        // list stays empty.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null)
        {
            // The service is created when it is first asked for, whether or not it has ever been
            // started.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The unchecked cast holds because each controller is stored under the class it was built
        // from.
        return (T) controller.get();
    }

    /**
     * Hands the next recorded start to its service. Returns whether there was one.
     */
    boolean startNext() throws ClassNotFoundException
    {
        // Removes the oldest recorded start from Robolectric's queue, so no intent is delivered
        // twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null)
        {
            return false;
        }
        // The intent must name its component; an implicit intent has none, and this line then
        // throws a NullPointerException.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(type);
        // Flags are always 0; the start id comes from the shared counter.
        services.get(type).withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    boolean startRecordedServices() throws ClassNotFoundException
    {
        boolean started = false;
        // Repeats until the queue is empty, so starts that a service records during its own
        // startCommand also run in this call.
        while (startNext())
        {
            started = true;
        }
        return started;
    }

    /**
     * Runs the services and the main looper until the condition holds.
     */
    void runUntil(BooleanSupplier condition) throws Exception
    {
        // Deadline of 20 seconds of wall-clock time, checked once per round.
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            startRecordedServices();
            // Idling runs the messages posted to the main looper, which includes
            // LocalBroadcastManager's delivery of broadcasts sent since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            // Sleeps for 10 ms between rounds, so the time until the condition holds is also spent
            // in real time.
            Thread.sleep(10);
        }
    }

    Intent broadcast(String action)
    {
        // Returns the earliest recorded intent with this action, or null if there is none.
        for (Intent intent : broadcasts)
        {
            if (action.equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    void runUntilBroadcast(String action) throws Exception
    {
        runUntil(() -> broadcast(action) != null);
    }
}
