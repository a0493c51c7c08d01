package com.pritazo.linkaapikit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantlock;
import com.pritazo.linkaapikit.module.widget.LocksController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * How a caller obtains a lock's access key: asks a new lock for its access key twice. The
 * first call bonds the lock, generates master keys, writes them to the lock and registers them;
 * the second gets the registered key back. Run with
 * mvn -q test -Dtest=LockExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {

    @Test
    public void run() {
        // The context must be set before the first createAccessKey call.
        LinkaAPIServiceConfig.setApplicationContext(RuntimeEnvironment.getApplication());
        // One fixed MAC, so both attempts reach the same lock.
        String mac = "C4:4F:33:12:AB:01";
        Linka lock = new Linka(mac);

        // The same Linka is used twice: the first pass pairs and registers it, the second gets the
        // registered key back.
        for (String attempt : new String[] {"first", "second"}) {
            // A failed attempt can pass a null key, which is printed as "-".
            LinkaMerchantlock.createAccessKey(lock, (key, registered, isNew, status) ->
                    System.out.println(attempt + ": status=" + status + " registered=" + registered
                            + " adminKey2=" + (key == null ? "-" : key.getAdminKey_2())
                            + " v2AdminKey2=" + (key == null ? "-" : key.getV2_AdminKey_2())));
            // let the radio delays, the 1.5 s wait and the 24 s pairing timeout pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // After the second pass this should list the same two keys as after the first.
            System.out.println(attempt + ": keys on the lock " + LocksController.getInstance().lockBLEServiceProxy.getKeys(mac));
        }
    }
}
