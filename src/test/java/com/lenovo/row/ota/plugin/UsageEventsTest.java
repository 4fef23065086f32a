/*
 * Checks AvatarPlugin's usage events: each zup10x call inserts a row whose Event column holds its
 * code into the UE provider's app URI, but only when the installed com.lenovo.ue.device package
 * has a high enough versionCode. It also checks that EventPluginManager keeps calling later
 * listeners after an earlier listener throws.
 */
package com.lenovo.row.ota.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.b.plugin.EventListenerInterface;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** J13: usage events to the UE provider, and the plug-in manager's hand-off to its listeners. */
public class UsageEventsTest extends OtaTestBase {

    private void installUe(int versionCode) {
        PackageInfo ue = new PackageInfo();
        ue.packageName = "com.lenovo.ue.device";
        ue.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(ue);
    }

    private List<String> insertedEvents() {
        List<String> events = new ArrayList<>();
        // Every insert the shadow resolver recorded must go to the provider's app URI, so an
        // insert anywhere else fails the test; events are listed in insert order.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            assertEquals("content://com.lenovo.ue.device.provider/app", insert.getUri().toString());
            events.add(insert.getContentValues().getAsString("Event"));
        }
        return events;
    }

    private static void sendAll(AvatarPlugin plugin) {
        // Called in numeric order, which the expected list further down relies on.
        plugin.zup101();
        plugin.zup102(1);
        plugin.zup103(0);
        plugin.zup104(1, 1);
        plugin.zup105();
        plugin.zup106();
    }

    @Test
    public void eventsAreInsertedFromTheUeVersionThatSupportsThem() {
        installUe(8060121);
        sendAll(new AvatarPlugin(app));
        // Nothing is inserted at versionCode 8060121 and all six events are inserted at 8060122,
        // which fixes the gate between those two values.
        assertTrue(insertedEvents().isEmpty());

        installUe(8060122);
        sendAll(new AvatarPlugin(app));
        // The whole list is compared, so the blocked first round must have left no rows behind.
        assertEquals(java.util.Arrays.asList("ZUP101", "ZUP102", "ZUP103", "ZUP104", "ZUP105", "ZUP106"), insertedEvents());
    }

    @Test
    public void managerHandsEventsOnPastAFailingListener() {
        List<String> calls = new ArrayList<>();
        // The proxy throws for every method, so this listener fails on any event it is handed.
        EventListenerInterface failing = (EventListenerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventListenerInterface.class}, (proxy, method, args) -> {
                    throw new IllegalStateException(method.getName());
                });
        EventListenerInterface recording = (EventListenerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventListenerInterface.class}, (proxy, method, args) -> calls.add(method.getName()));
        // The failing listener is added first, so the recording one is reached only if the manager
        // carries on past the exception.
        EventPluginManager.getInstance().addListener(failing);
        EventPluginManager.getInstance().addListener(recording);

        // Naming the class sends the broadcast straight to OtaBroadCastReceiver; the
        // reboot.confirm action must become exactly one clickRebootFromNotification call.
        app.sendBroadcast(new Intent("com.lenovo.row.ota.reboot.confirm").setClass(app, OtaBroadCastReceiver.class));
        idle(0);
        assertEquals(java.util.Collections.singletonList("clickRebootFromNotification"), calls);
    }
}
