package lagu.wajib.nasional.wajib.lagu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Does Android's part for AudioCacheService under Robolectric, which records startService but
 * starts nothing: creates the service and binds to it as a client would, hands it intents, starts
 * each service that the services ask for, and runs the main looper and the background work until
 * all is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost {
    static final String PACKAGE = "lagu.wajib.nasional.wajib.lagu";
    final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService threads = Executors.newFixedThreadPool(2);
    /**
     * Background tasks handed on and not yet ended; counted here because a pool's own task count
     * misses a task that a new thread has taken but not yet begun.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final Executor background = task -> {
        pending.incrementAndGet();
        threads.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    };
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private int startId;
    ServiceController<AudioCacheService> controller;
    /**
     * The service as a bound client reaches it, through onBind's ServiceBinder.
     */
    AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void createService() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void stopBackground() {
        threads.shutdownNow();
    }

    /**
     * Hands AudioCacheService an intent written as "DOWNLOAD FROM_URI=http://… OVERWRITE=true":
     * the action and extras by their short names.
     */
    Intent send(String command) {
        String[] words = command.trim().split("\\s+");
        Intent intent = new Intent(app, AudioCacheService.class).setAction(PACKAGE + ".AudioCache.action." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] extra = words[i].split("=", 2);
            if (extra[1].equals("true") || extra[1].equals("false")) {
                intent.putExtra(PACKAGE + ".extra." + extra[0], Boolean.parseBoolean(extra[1]));
            } else {
                intent.putExtra(PACKAGE + ".extra." + extra[0], extra[1]);
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    /**
     * Starts a service with the intent it was asked for with; one instance a class, as Android keeps.
     */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = started.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main looper, the services asked for and the background work until all is quiet.
     */
    void settle() {
        for (boolean busy = true; busy; ) {
            // Read before the looper runs, so that what finished work posted is run below.
            busy = pending.get() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            if (busy) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
            }
        }
    }

    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }
}
