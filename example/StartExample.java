/*
 * Drives the core the way an Android host would and prints what it sees. It creates the service,
 * which sets up the core, then sends the start command, which starts it. Only then does it bind
 * and register a printing callback, so events from before the registration arrive once, inside the
 * log list of onServiceResetLogs. It then calls Mobile directly, reaching the same process-wide
 * core the service set up, and destroys the service while keeping its binder to read the final
 * status.
 */
import android.content.Intent;

import app.calrenix.core.mobile.Mobile;
import app.calrenix.vpn.CoreService;
import app.calrenix.vpn.IService;
import app.calrenix.vpn.IServiceCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android host's part under Robolectric: starts CoreService on the config file named by
 * -Dexample.config, binds to it and prints what a client sees. Run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // Without -Dexample.config the path example/config.json is taken relative to the JVM's
        // working directory.
        String config = Files.readString(
                Paths.get(System.getProperty("example.config", "example/config.json")));
        // create() runs onCreate, which sets up the core. The intent given here is the one
        // startCommand delivers, so it carries the config extra.
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class,
                new Intent().putExtra(CoreService.EXTRA_CONFIG_CONTENT, config)).create();
        // A rejected config does not throw here: the service turns it into alert 1, and the status
        // stays 0.
        controller.startCommand(0, 1);
        IService service = IService.Stub.asInterface(controller.get().onBind(new Intent()));
        // The first call this gets is onServiceResetLogs with the lines written so far, such as
        // "status: started" after a good start.
        service.registerCallback(new IServiceCallback.Stub() {
            @Override public void onServiceAlert(int type, String message) {
                System.out.println("callback: alert " + type + ": " + message);
            }

            @Override public void onServiceResetLogs(List<String> messages) {
                System.out.println("callback: logs so far " + messages);
            }

            @Override public void onServiceStatusChanged(int status) {
                System.out.println("callback: status " + status);
            }

            @Override public void onServiceWriteLog(String message) {
                System.out.println("callback: log " + message);
            }
        });
        System.out.println("status: " + service.getStatus());
        System.out.println("core: " + Mobile.test());
        Mobile.pause();
        System.out.println("core after pause: " + Mobile.test());
        Mobile.wake();
        System.out.println("core after wake: " + Mobile.test());
        StringBuilder key = new StringBuilder();
        // Each byte becomes two lowercase hex digits, negative bytes included (for example -1
        // gives "ff" and 10 gives "0a"), so a 32-byte key prints as 64 characters.
        for (byte b : Mobile.getServerPublicKey()) {
            key.append(String.format("%02x", b));
        }
        System.out.println("server key: " + key);
        // destroy stops the core if it was started and kills the callback list. The binder still
        // answers afterwards because getStatus only reads the service's field.
        controller.destroy();
        System.out.println("status after destroy: " + service.getStatus());
    }
}
