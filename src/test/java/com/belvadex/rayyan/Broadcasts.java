/*
 * Records intents sent through the application's LocalBroadcastManager for the chosen actions, and
 * lets tests poll while the Robolectric main looper drains between checks. The constructor
 * registers the object, onReceive appends each delivery to the shared received list, and await and
 * find scan that list in arrival order. The static started helper reads Robolectric's record of
 * started services instead. A Broadcasts must be built before the work it watches begins, because
 * broadcasts sent earlier are never recorded.
 */
package com.belvadex.rayyan;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records the local broadcasts of the given actions, and waits on the main looper.
 */
final class Broadcasts extends BroadcastReceiver {

    /**
     * Copy-on-write, so deliveries can append while a test thread iterates in find. Arrival order
     * is kept, so index 0 holds the earliest recorded broadcast.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents that carry the default category still match this filter. Intents with no
        // category match it anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration happens here and nowhere else, so the receiver only sees broadcasts sent
        // after construction.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The first broadcast received of the action, waiting for it up to ten seconds.
     */
    Intent await(String action) {
        // The condition's result is not kept, so find runs again afterwards. The list only grows
        // unless a test clears it, so the second call returns the same earliest match.
        waitUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        // Returns null when nothing matches, and await treats that as "not yet".
        for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /**
     * The next intent that started the service, passing over those that started others.
     */
    static Intent started(Class<?> service) {
        // Each getNextStartedService call consumes one recorded start. Starts of other services
        // are dropped on the way, and null means the record is exhausted.
        while (true) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) throw new AssertionError("Not started: " + service.getSimpleName());
            if (service.getName().equals(intent.getComponent().getClassName())) return intent;
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 10000 ms after the first call. Idling the main looper runs posted tasks
        // and pending local broadcasts before each check, so waitUntil(() -> true) simply drains
        // the looper once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one check always happens even after
            // the time is up. The 5 ms sleep gives other threads time to progress between polls.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
