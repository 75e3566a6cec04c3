/*
 * Checks that calls made through each AIDL Proxy reach the Stub with their arguments, and that
 * return values come back. It does this by wrapping each Stub in RemoteBinder, so asInterface
 * returns a Proxy and every call goes through transact. The Silence test checks both results and
 * call order. The listener test checks that three void callbacks arrive in order with their
 * arguments.
 */
package com.fentavel.customized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pos.sdk.accessory.IPosSPUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AidlTest {

    /**
     * JUnit makes a new test object for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void silenceCallsReachTheirMethodsAcrossTheBinder() throws Exception {
        // Each method returns a different value, so a mixed-up transaction code would show up as a
        // wrong result.
        Silence service = Silence.Stub.asInterface(new RemoteBinder(new Silence.Stub() {
            public int runInstall(String apkPath) {
                calls.add("runInstall " + apkPath);
                return 11;
            }

            public int runUninstall(String packageName) {
                calls.add("runUninstall " + packageName);
                return 22;
            }

            public int queryInstallStatus() {
                calls.add("queryInstallStatus");
                return 33;
            }

            public boolean isAppSignature() {
                calls.add("isAppSignature");
                return false;
            }
        }));

        assertEquals(11, service.runInstall("/sdcard/app.apk"));
        assertEquals(22, service.runUninstall("in.prilania.demo"));
        assertEquals(33, service.queryInstallStatus());
        assertFalse(service.isAppSignature());
        // Each proxy call returns only after the stub has run, so the list order matches the order
        // of the calls.
        assertEquals(Arrays.asList("runInstall /sdcard/app.apk", "runUninstall in.prilania.demo",
                "queryInstallStatus", "isAppSignature"), calls);
    }

    @Test
    public void spUpdateCallbacksArriveInOrderWithTheirArguments() throws Exception {
        IPosSPUpdateListener listener = IPosSPUpdateListener.Stub.asInterface(new RemoteBinder(new IPosSPUpdateListener.Stub() {
            public void onProgressUpdate(String progress) {
                calls.add("progress " + progress);
            }

            public void onSuccess(int component, int version) {
                calls.add("success " + component + " " + version);
            }

            public void onError(int component, int error) {
                calls.add("error " + component + " " + error);
            }
        }));

        listener.onProgressUpdate("50%");
        listener.onSuccess(1, 2);
        // The negative argument checks that signed ints survive the trip through the parcel.
        listener.onError(1, -5);
        assertEquals(Arrays.asList("progress 50%", "success 1 2", "error 1 -5"), calls);
    }
}
