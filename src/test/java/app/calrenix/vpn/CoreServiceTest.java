/*
 * Tests CoreService under Robolectric, which drives its lifecycle, both in process and through a
 * forwarding binder that makes the AIDL code go through its proxies. Recorder turns each callback
 * into a string, and the tests compare whole lists. Any change to the order of writeLog and
 * broadcast in the service therefore breaks them. Every test destroys its service, so the
 * process-wide core is left stopped.
 */
package app.calrenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.calrenix.core.mobile.Mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    /** Writes down each callback it gets. */
    private static class Recorder extends IServiceCallback.Stub {
        final List<String> calls = new ArrayList<>();

        @Override public void onServiceAlert(int type, String message) {
            calls.add("alert " + type + " " + message);
        }

        @Override public void onServiceResetLogs(List<String> messages) {
            calls.add("reset " + messages);
        }

        @Override public void onServiceStatusChanged(int status) {
            calls.add("status " + status);
        }

        @Override public void onServiceWriteLog(String message) {
            calls.add("log " + message);
        }
    }

    /** Stands in for the binder driver: a binder of another process, which only forwards. */
    private static IBinder fromAnotherProcess(IBinder target) {
        // A plain Binder has no attached interface, so asInterface wraps it in a Proxy that
        // marshals each call into Parcels. onTransact hands those Parcels to the real stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * create() sets up the core with the service's own directories. The intent is delivered by the
     * later startCommand.
     */
    private static ServiceController<CoreService> service(String config) {
        return Robolectric.buildService(CoreService.class,
                new Intent().putExtra(CoreService.EXTRA_CONFIG_CONTENT, config)
                        .putExtra(CoreService.EXTRA_EVENT_JSON, "{}")).create();
    }

    @Test
    public void serviceRunsTheCoreAndTellsItsClients() throws Exception {
        ServiceController<CoreService> controller = service("{\"log\":{}}");
        String filesDir = controller.get().getFilesDir().getPath();
        // The base path comes from onCreate, which passes getFilesDir.
        assertTrue(Mobile.test().contains("set up: yes, base path: " + filesDir + ","));
        IService service = IService.Stub.asInterface(controller.get().onBind(new Intent()));
        // onBind ignores its intent, even null. For a local stub asInterface returns the stub
        // itself, so both are the same object.
        assertSame(controller.get().onBind(null), service);
        Recorder recorder = new Recorder();
        // Registered before the start, so its reset list is empty and later events arrive one at a
        // time.
        service.registerCallback(recorder);

        controller.startCommand(0, 1);
        assertEquals(CoreService.STATUS_STARTED, service.getStatus());
        assertTrue(Mobile.test().contains("running: yes"));
        controller.destroy();
        assertEquals(CoreService.STATUS_STOPPED, service.getStatus());
        assertTrue(Mobile.test().contains("running: no"));
        // Each status change gives its log line first, then the status callback.
        assertEquals(Arrays.asList("reset []", "log status: started", "status 1",
                "log status: stopped", "status 0"), recorder.calls);
    }

    @Test
    public void rejectedConfigIsAnAlertAndTheStatusStaysStopped() throws Exception {
        ServiceController<CoreService> controller = service("not json");
        // The cast works because onBind returns the local Stub, which implements IService.
        IService service = (IService) controller.get().onBind(new Intent());
        Recorder early = new Recorder();
        service.registerCallback(early);
        controller.startCommand(0, 1);
        assertEquals(CoreService.STATUS_STOPPED, service.getStatus());
        String alert = "start: the config is not a JSON object";
        // The status never changes, so there is no status callback. The alert gives its log line,
        // then the alert callback.
        assertEquals(Arrays.asList("reset []", "log alert 1: " + alert, "alert 1 " + alert),
                early.calls);

        Recorder late = new Recorder();
        service.registerCallback(late);
        // A client registered after the alert gets it only as a line in its reset list.
        assertEquals(Arrays.asList("reset [alert 1: " + alert + "]"), late.calls);
        controller.destroy();
        // The status is still stopped, so destroy does not call stop and the early client gets
        // nothing more.
        assertEquals(3, early.calls.size());
    }

    @Test
    public void clientInAnotherProcessUsesTheProxies() throws Exception {
        ServiceController<CoreService> controller = service("{}");
        IBinder serviceBinder = fromAnotherProcess(controller.get().onBind(new Intent()));
        IService service = IService.Stub.asInterface(serviceBinder);
        // Not the same object: asInterface made a Proxy because the forwarding binder has no local
        // interface.
        assertNotSame(serviceBinder, service);
        Recorder recorder = new Recorder();
        IServiceCallback callback = IServiceCallback.Stub.asInterface(fromAnotherProcess(recorder));
        assertNotSame(recorder, callback);

        service.registerCallback(callback);
        controller.startCommand(0, 1);
        assertEquals(CoreService.STATUS_STARTED, service.getStatus());
        // Unregistering through the proxy finds the entry because both calls pass the same
        // forwarding binder, so the stop events below are not recorded.
        service.unregisterCallback(callback);
        controller.destroy();
        assertEquals(CoreService.STATUS_STOPPED, service.getStatus());
        // Calls the callback proxy directly after the service is gone. A null list passes through
        // marshalling and arrives as null.
        callback.onServiceAlert(CoreService.ALERT_SETUP_FAILED, "alert");
        callback.onServiceResetLogs(null);
        assertEquals(Arrays.asList("reset []", "log status: started", "status 1",
                "alert 0 alert", "reset null"), recorder.calls);
    }
}
