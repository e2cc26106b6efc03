/*
 * Tests geofencing under Robolectric, with the test acting as the device. Setup empties the
 * transition service's static active-fence list, builds a host activity, grants fine location and
 * binds a created GeofenceService through StartActivity. Tests add fences in memory and push them
 * to a file. They then simulate location fixes so that a transition service start is recorded, run
 * that service by hand with the captured intent, and read the notification alarm it schedules.
 * Fence keys double as positions along one latitude. Teardown clears StartActivity's static fences
 * and binding so each test binds anew.
 */
package com.dorvezo.geofencing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Geofencing as the game drives it through StartActivity (jobs 19 to 27). The test plays the
 * device: it creates the bound service, gives locations, and runs the transition service with
 * the intent that the location API sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    private Activity activity;
    private Application app;
    private ServiceController<GeofenceService> controller;
    private GeofenceService service;
    /**
     * The intent recorded when StartActivity.startService started the service; only the first test
     * checks it.
     */
    private Intent started;
    /**
     * Read once per test instance; fences dated from it count as created today.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void startService() {
        // The active-fence list is static and outlives a single test, so dwell state from an
        // earlier test would otherwise change counts and messages here.
        ReflectionHelpers.setStaticField(GeofenceTransitionsIntentService.class, "activeFences", new ArrayList<GeofenceInfo>());
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = activity.getApplication();
        // Granted before the service is created and bound, so the permission is already in place
        // when location work begins.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildService(GeofenceService.class);
        service = controller.create().get();
        // Registering this instance's binder for the service component makes the bind done by
        // StartActivity.startService connect to the service built here, not a fresh one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, GeofenceService.class), service.onBind(null));
        StartActivity.startService();
        // The bind callback is posted to the main looper and only arrives once it idles.
        idle();
        started = shadowOf(app).getNextStartedService();
        // Robolectric lists the binding as a start too.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void forgetService() {
        // StartActivity keeps fences, the bound service and the bind flag in static fields;
        // without this reset the next test's startService would find an old binding.
        StartActivity.clearGeofencesFromMemory();
        ReflectionHelpers.setStaticField(StartActivity.class, "mBoundService", null);
        ReflectionHelpers.setStaticField(StartActivity.class, "isBinded", false);
    }

    private static void idle() {
        // Runs every task pending on the main looper, such as bind callbacks and location
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadowed location manager hands the fix to its listeners; the idle below runs what
        // they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Adds fence key at (52, 13 + key / 100), 100 m wide, naming monster, created on the given day. */
    private void fence(String key, String monster, String monsterAfterWeek, Calendar created) {
        // Longitude moves one hundredth of a degree per key, so key "2" sits at 13.02. Calendar
        // months start at zero, hence the +1: January is passed as 1.
        StartActivity.addGeofencesToMemory(key, 52.0, 13.0 + Integer.parseInt(key) / 100.0, 100f, -1, 0, 0, monster, monsterAfterWeek,
                created.get(Calendar.YEAR), created.get(Calendar.MONTH) + 1, created.get(Calendar.DAY_OF_MONTH));
    }

    private void enterFence(String key) {
        // Keys lie 0.01 degrees of longitude apart, about 685 m at latitude 52, so a point on one
        // centre lies inside a 100 m fence around that centre and no other.
        at(52.0, 13.0 + Integer.parseInt(key) / 100.0);
    }

    private String stored() {
        return service.ReadFromFile(service.geofenceFileName);
    }

    /** The intent that the location API sent to the transition service, if any. */
    private Intent nextTransition() {
        // Every recorded start must be the transition service; null means no fence transition was
        // raised.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            assertEquals(GeofenceTransitionsIntentService.class.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static void handle(Intent transition) {
        // Runs the intent service's handler on the test thread, so its effects are visible as soon
        // as this returns.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().handleIntent();
    }

    /** The intent of the notification alarm that the transition service scheduled, if any. */
    private Intent notification() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The notification intent sits inside the alarm's pending intent; null when nothing was
        // scheduled.
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
    }

    private void writeStorage(String text) throws Exception {
        // MODE_PRIVATE replaces the file, letting a test plant lines the code would never write.
        OutputStreamWriter writer = new OutputStreamWriter(app.openFileOutput(service.geofenceFileName, Context.MODE_PRIVATE));
        writer.write(text);
        writer.close();
    }

    private void sharedTexts() {
        // The fields are an icon, a title, the text for no monsters, then templates for one, two
        // and more monsters using {0} and {1}.
        StartActivity.saveSharedGeofenceInfo("icon", "Monsters", "nothing around", "{0} is near", "{0} and {1} are near", "{0}, {1} and more are near");
    }

    @Test
    public void startsConnectedAndInactiveThenStops() {
        assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
        assertTrue(service.mGoogleApiClient.isConnected());
        // Until enabled, the service's active flag file holds "false".
        assertEquals("false", service.ReadFromFile(service.isActiveFileName));

        StartActivity.stopService();
        // Stopping flags the stop, stops the service and unbinds its connection, yet the client
        // only disconnects once the service is destroyed.
        assertTrue(service.getNeedToStop());
        assertEquals(GeofenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.destroy();
        assertFalse(service.mGoogleApiClient.isConnected());
    }

    @Test
    public void enableFollowsLocationsAndDisableStops() {
        assertEquals("", StartActivity.getLastLocationLatitude());
        assertEquals("", StartActivity.getLastLocationLongitude());
        at(52.5, 13.4);
        // Fixes are ignored until the service is enabled.
        assertEquals("", StartActivity.getLastLocationLatitude());

        StartActivity.enableService();
        assertEquals("true", service.ReadFromFile(service.isActiveFileName));
        at(48.1, 11.6);
        // Each fix taken while enabled is recorded, and the coordinates are returned as strings.
        assertEquals("48.1", StartActivity.getLastLocationLatitude());
        assertEquals("11.6", StartActivity.getLastLocationLongitude());

        StartActivity.disableService();
        assertEquals("false", service.ReadFromFile(service.isActiveFileName));
        at(40.0, 3.7);
        // After disabling, the 40.0 fix is ignored and 48.1 stays.
        assertEquals("48.1", StartActivity.getLastLocationLatitude());

        // Destroyed without a stop request, the service lets go of the client and its updates.
        StartActivity.enableService();
        controller.destroy();
        assertFalse(service.mGoogleApiClient.isConnected());
        at(30.0, 3.0);
        // 40.0 is the fix given while disabled, recorded between re-enabling and destroying; the
        // 30.0 fix after destroy is not.
        assertEquals("40.0", StartActivity.getLastLocationLatitude());
    }

    @Test
    public void savesTheSharedNotificationTexts() {
        sharedTexts();
        // Fields are joined by " // " and the line ends in a newline.
        assertEquals("icon // Monsters // nothing around // {0} is near // {0} and {1} are near // {0}, {1} and more are near\n",
                service.ReadFromFile(service.geofenceSharedFileName));
    }

    @Test
    public void pushesFencesToStorageAndTheLocationApi() {
        fence("1", "goblin", "troll", today);
        // Key "1" is added twice; the stored goblin and troll line shows that the first one added
        // wins.
        fence("1", "ogre", "ogre", today);
        fence("2", "imp", "imp", today);
        StartActivity.pushGeofencesToStorage();
        String[] lines = stored().split("\n");
        assertEquals(2, lines.length);
        // The creation date follows the monsters and changes with the day, so only the prefix is
        // checked.
        assertTrue(lines[0].startsWith("1 // 52.0 // 13.01 // 100.0 // -1 // 0 // 0 // goblin // troll // "));
        assertTrue(lines[1].startsWith("2 // 52.0 // 13.02 // "));
        enterFence("2");
        // The transition intent carries the ids of the triggered fences in the location API's
        // request-id extra.
        assertEquals(List.of("2"), nextTransition().getStringArrayListExtra("com.google.android.gms.location.requestIds"));

        StartActivity.clearGeofencesFromMemory();
        // Pushing one fence replaces the stored line with the same key and appends the new line,
        // so "2" now comes first.
        StartActivity.pushOneFenceToStorage("1", 52.0, 13.05, 50f, -1, 0, 0, "ogre", "ogre", 2024, 1, 1);
        lines = stored().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("2 // "));
        assertEquals("1 // 52.0 // 13.05 // 50.0 // -1 // 0 // 0 // ogre // ogre // 2024 // 1 // 1", lines[1]);
        // Fence 1 was moved to 13.05, so standing at key 5's spot lies inside fence 1.
        enterFence("5");
        assertEquals(List.of("1"), nextTransition().getStringArrayListExtra("com.google.android.gms.location.requestIds"));

        StartActivity.clearGeofencesFromMemory();
        fence("3", "imp", "imp", today);
        // A full push rewrites the file from memory, which holds only "3" after the clear.
        StartActivity.pushGeofencesToStorage();
        assertArrayEquals(new String[] {"3"}, StartActivity.getAllGeofencesIds());
    }

    @Test
    public void deletesAllOrARangeOfFences() {
        for (String key : new String[] {"1", "2", "3", "4"}) {
            fence(key, "imp", "imp", today);
        }
        StartActivity.pushGeofencesToStorage();
        // With keys 1 to 4 this removes fences 2 and 3, both ends of the range, and unregisters
        // them, so entering 3 raises nothing.
        StartActivity.deleteGeofencesFromStorageInRange(2, 3);
        assertArrayEquals(new String[] {"1", "4"}, StartActivity.getAllGeofencesIds());
        enterFence("3");
        assertNull(nextTransition());
        enterFence("4");
        assertEquals(List.of("4"), nextTransition().getStringArrayListExtra("com.google.android.gms.location.requestIds"));

        StartActivity.deleteGeofencesFromStorage();
        // Deleting everything empties the file and unregisters every fence.
        assertEquals("", stored());
        enterFence("1");
        assertNull(nextTransition());
    }

    @Test
    public void listsAndPrintsFenceIds() {
        fence("7", "imp", "imp", today);
        fence("8", "imp", "imp", today);
        StartActivity.pushGeofencesToStorage();
        assertArrayEquals(new String[] {"7", "8"}, StartActivity.getAllGeofencesIds());
        // Cleared so that only the print's lines are counted: one per stored fence, in stored
        // order.
        ShadowLog.clear();
        StartActivity.printAllGeofences();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).msg.startsWith("8 // 52.0 // 13.08 // "));
    }

    @Test
    public void mockLocationChecks() {
        assertFalse(StartActivity.isMockSettingsON(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // The mock setting counts as on only for "1"; unset and "0" both read as off.
        assertFalse(StartActivity.isMockSettingsON(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        assertTrue(StartActivity.isMockSettingsON(app));

        assertFalse(StartActivity.areThereMockPermissionApps(app));
        PackageInfo spoofer = new PackageInfo();
        spoofer.packageName = "com.example.spoofer";
        spoofer.requestedPermissions = new String[] {"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(spoofer);
        // Any installed package that requests the mock-location permission is enough.
        assertTrue(StartActivity.areThereMockPermissionApps(app));
    }

    @Test
    public void aDwellOrExitSchedulesTheNotification() {
        sharedTexts();
        fence("1", "goblin", "troll", today);
        StartActivity.pushGeofencesToStorage();
        StartActivity.enableService();

        enterFence("1");
        handle(nextTransition());
        Intent during = notification();
        assertEquals("Monsters", during.getStringExtra("title"));
        // The monster name is capitalised as it fills the one-monster template.
        assertEquals("Goblin is near", during.getStringExtra("message"));
        assertEquals("{\"launchedFrom\":\"GeofenceDuring\"}", during.getStringExtra("launchParams"));
        // While inside a fence the notification is marked always show; the exit below clears that
        // flag.
        assertTrue(during.getBooleanExtra("alwaysShow", false));

        at(10.0, 10.0);
        handle(nextTransition());
        Intent after = notification();
        // Leaving every fence uses the no-monster text, with its first letter capitalised.
        assertEquals("Nothing around", after.getStringExtra("message"));
        assertEquals("{\"launchedFrom\":\"GeofenceAfter\"}", after.getStringExtra("launchParams"));
        assertFalse(after.getBooleanExtra("alwaysShow", true));
    }

    @Test
    public void theStoredLineReadsBackTheSameEverywhere() {
        sharedTexts();
        Calendar twoWeeksAgo = Calendar.getInstance();
        twoWeeksAgo.add(Calendar.DAY_OF_MONTH, -14);
        fence("4", "goblin", "troll", twoWeeksAgo);
        StartActivity.pushGeofencesToStorage();
        String line = stored();
        StartActivity.pushOneFenceToStorage("9", 1.0, 1.0, 10f, -1, 0, 0, "imp", "imp", 2024, 1, 1);
        // Adding another fence leaves the earlier line byte for byte, so the date is read back as
        // written.
        assertTrue(stored().startsWith(line));

        StartActivity.enableService();
        enterFence("4");
        handle(nextTransition());
        // Created two weeks ago, so the fence names its after-week monster.
        assertEquals("Troll is near", notification().getStringExtra("message"));
    }

    @Test
    public void malformedLinesAreSkipped() throws Exception {
        sharedTexts();
        // Three lines: one unparseable, a valid fence 5, and fence 6 without its day field.
        writeStorage("broken line\n5 // 52.0 // 13.05 // 100.0 // -1 // 0 // 0 // imp // imp // 2024 // 1 // 1\n"
                + "6 // 52.0 // 13.05 // 100.0 // -1 // 0 // 0 // ogre // ogre // 2024 // 1\n");
        // Called directly so the service loads the planted file, as the transition for fence 5
        // then shows.
        service.onConnected(null);
        StartActivity.enableService();
        enterFence("5");
        handle(nextTransition());
        assertEquals("Imp is near", notification().getStringExtra("message"));
        StartActivity.pushOneFenceToStorage("7", 1.0, 1.0, 10f, -1, 0, 0, "imp", "imp", 2024, 1, 1);
        // Neither the broken line nor fence 6 survives; the rewrite after adding 7 keeps only 5
        // and 7.
        assertArrayEquals(new String[] {"5", "7"}, StartActivity.getAllGeofencesIds());
    }

    @Test
    public void eventsAreIgnoredWhileInactive() {
        sharedTexts();
        fence("1", "goblin", "troll", today);
        StartActivity.pushGeofencesToStorage();
        enterFence("1");
        // The transition is still raised and handled, but while inactive no alarm is scheduled.
        handle(nextTransition());
        assertNull(notification());
    }

    /** A fence of the given radius around (60, 20), created today. */
    private void ring(String key, float radius, String monster) {
        StartActivity.addGeofencesToMemory(key, 60.0, 20.0, radius, -1, 0, 0, monster, monster,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    private List<?> activeFences() {
        // The transition service's static list, read directly to count active fences.
        return ReflectionHelpers.getStaticField(GeofenceTransitionsIntentService.class, "activeFences");
    }

    @Test
    public void dwellAddsOnceExitRemovesAndTheMessageCountsMonsters() {
        sharedTexts();
        // Four rings around one point: radii 1000, 1000, 500 and 100 m. Rings 1 and 2 name the
        // same monster.
        ring("1", 1000f, "goblin");
        ring("2", 1000f, "goblin");
        ring("3", 500f, "imp");
        ring("4", 100f, "ogre");
        StartActivity.pushGeofencesToStorage();
        StartActivity.enableService();

        // 0.0072 degrees of latitude is about 800 m north, inside rings 1 and 2 only.
        at(60.0072, 20.0);
        Intent dwell = nextTransition();
        handle(dwell);
        handle(dwell);
        // Handling the same dwell twice still gives two entries, so a fence already active is not
        // added again.
        assertEquals(2, activeFences().size());
        // Two fences name goblin, yet the one-monster template is used, so monsters are counted
        // once per name.
        assertEquals("Goblin is near", notification().getStringExtra("message"));

        // About 300 m away, inside ring 3 as well, so imp joins.
        at(60.0027, 20.0);
        handle(nextTransition());
        assertEquals("Goblin and imp are near", notification().getStringExtra("message"));

        at(60.0, 20.0);
        handle(nextTransition());
        // At the centre all four rings hold three names, which takes the "more" template.
        assertEquals("Goblin, imp and more are near", notification().getStringExtra("message"));

        at(60.0072, 20.0);
        handle(nextTransition());
        // Moving back out exits rings 3 and 4, leaving the two goblin fences.
        assertEquals(2, activeFences().size());
        assertEquals("Goblin is near", notification().getStringExtra("message"));
    }
}
