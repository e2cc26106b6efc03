package com.dorvezo.geofencing;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Runs on the IntentService worker thread once per geofence broadcast. It updates the set of
 * fences the device is dwelling in and schedules a notification naming their monsters.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Number of chars read per block in ReadFromFile. It changes only how many reads a file takes,
     * not the text returned.
     */
    static final int READ_BLOCK_SIZE = 100;

    private final String geofenceFileName = "AndroidGeofences.txt";
    private final String geofenceSharedFileName = "AndroidSharedFenceInfo.txt";
    private final String isActiveFileName = "GeofencesActive.txt";

    protected static final String TAG = "Unity";

    private String title = "";
    private String sharedMessageForNoMon = "";
    private String sharedMessageForOneMon = "";
    private String sharedMessageForTwoMons = "";
    private String sharedMessageForMultipleMons = "";

    /**
     * Static so the dwelling set outlives a single service instance for as long as the process
     * lives. It is keyed by fenceKey and holds at most one entry per key.
     */
    private static List<GeofenceInfo> activeFences = new ArrayList<GeofenceInfo>();

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when you call addGeofences()
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // First check for errors.
        if (LogGeofencingEventError(geofencingEvent))
            return;


        // ReadFromFile returns "" when the file is missing, so only a file holding exactly "true",
        // with no trailing newline, lets the event through.
        String isActiveNowStr = ReadFromFile(isActiveFileName);

        // Make sure that geofencing is active right now
        if (!isActiveNowStr.equals("true"))
            return;

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();


        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // Get the geofences that were triggered. A single event can trigger multiple geofences.
        List<GeofenceInfo> triggeringGeofencesInfo = getTriggeredGeofenceInfo(triggeringGeofences);


        // Update the active geofences
        for(GeofenceInfo gInfo : triggeringGeofencesInfo) {
        	// If dwell event then add it to active
        	if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
        		
        		// A dwell adds a fence only once per fenceKey. A repeated dwell for a key that is
        		// already active leaves the set unchanged.
        		boolean needToAdd = true;
        		for (GeofenceInfo gi : activeFences)
        		{
        			if (gi.fenceKey.equals(gInfo.fenceKey))
        				needToAdd = false;
        		}
        		
        		if (needToAdd)
        			activeFences.add(gInfo);
        	}
            // If exit then remove it from active
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            	// Removal goes through a copy, because removing from activeFences while iterating
            	// it would throw ConcurrentModificationException. Every entry with the exiting key
            	// is dropped.
            	List<GeofenceInfo> tmpFence = new ArrayList<GeofenceInfo>(activeFences);
            	
            	// now check this fence key and remove that from active fences
            	for (GeofenceInfo gi : activeFences)
            	{
            		if (gi.fenceKey.equals(gInfo.fenceKey))
            			tmpFence.remove(gi);
            	}
            	
            	activeFences = tmpFence;
            }
        }

        // Get shared message info
        GetSharedInfo();

        // Get the string transitions from the cs format to java
        String sharedMessageForNoMonFormated = getFormatedStringFromCSToJava(sharedMessageForNoMon);
        String sharedMessageForOneMonFormated = getFormatedStringFromCSToJava(sharedMessageForOneMon);
        String sharedMessageForTwoMonsFormated = getFormatedStringFromCSToJava(sharedMessageForTwoMons);
        String sharedMessageForMultipleMonsFormated = getFormatedStringFromCSToJava(sharedMessageForMultipleMons);

        // Get a list of all uniqu monster names
        List<String> activeUniquMonsterNames = GetActiveUniquMonsterNames(activeFences);

        // Get the message to display
        String msg = getNotificationMessage(sharedMessageForNoMonFormated, sharedMessageForOneMonFormated, sharedMessageForTwoMonsFormated,
                sharedMessageForMultipleMonsFormated, activeUniquMonsterNames);

        // Enter and other transitions change nothing above, yet they still reach this point and
        // schedule a notification.
        String launchparams = "";

        // An empty set means every fence has been left; any active fence means the device is still
        // inside one.
        if (activeFences.size() == 0) {
            launchparams = "{\"launchedFrom\":\"GeofenceAfter\"}";
        } else if (activeFences.size() > 0) {
            launchparams = "{\"launchedFrom\":\"GeofenceDuring\"}";
        } else {
            launchparams = "{\"launchedFrom\":\"GeofenceError\"}";
        }

        // Id 0 and delay 0 make every event reuse the same PendingIntent and fire at once.
        // alwaysShow is true only while some monster name is active.
        sendNotification(0, 0,
                title, msg, msg, launchparams,
                1, 1, 1, "",
                "mb_notify_icon_small", 0, 2, activeUniquMonsterNames.size() > 0);
    }


    /**
     * Resolves each active fence to its current-week or later name, then keeps each name once, in
     * first-seen order.
     */
    private List<String> GetActiveUniquMonsterNames(List<GeofenceInfo> activeFences) {
        List<String> tmpList = new ArrayList<String>();

        for (GeofenceInfo g : activeFences) {
            String n = checkForWeekNumber(g.yearOfCreation, g.monthOfCreation, g.dayOfCreation, g.monsterName, g.monsterNameAfterWeek);
            if (!tmpList.contains(n))
                tmpList.add(n);
        }

        return tmpList;
    }

    /**
     * Logs an error of the geofencing event, if it has one.
     * @return true if the event has an error, false otherwise
     */
    private boolean LogGeofencingEventError(GeofencingEvent geofencingEvent) {
        boolean hasErrorHandled = false;

        if (geofencingEvent.hasError()) {
            String errorMessage = "";
            // Every error code maps to the same message. The caller skips the event whenever this
            // returns true.
            switch (geofencingEvent.getErrorCode()) {
                default:
                    errorMessage = "unknown_geofence_error";
                    break;
            }

            Log.i(TAG, "Error: " + errorMessage);

            hasErrorHandled = true;
        }

        return hasErrorHandled;
    }

    /**
     * Returns the stored info of the fences that were triggered.
     */
    private List<GeofenceInfo> getTriggeredGeofenceInfo(List<Geofence> triggeringGeofences) {

        List<GeofenceInfo> resoultGeofence = new ArrayList<GeofenceInfo>();

        // First get the data about all the fences
        List<GeofenceInfo> allFencesInGPS = new ArrayList<GeofenceInfo>();

        String allText = ReadFromFile(geofenceFileName);
        String[] allLines = SplitToLines(allText);
        String[] variables;

        for (String line : allLines) {
            // Get a list of the variables split by // in my file
            variables = SplitToVariables(line);

            // A stored fence line has twelve fields joined by " // ", in the order assigned below.
            // Lines with another field count are skipped, while a malformed number throws out of
            // onHandleIntent.
            if (variables.length == 12) {
                // Make a new Geofence info and add it to the geofences
                GeofenceInfo tmpFence = new GeofenceInfo();

                tmpFence.fenceKey = variables[0];
                tmpFence.latitude = Double.parseDouble(variables[1]);
                tmpFence.longitute = Double.parseDouble(variables[2]);
                tmpFence.radius = Float.parseFloat(variables[3]);
                tmpFence.expirationMs = Long.parseLong(variables[4]);
                tmpFence.dwell = Integer.parseInt(variables[5]);
                tmpFence.notificationResponsiveness = Integer.parseInt(variables[6]);
                tmpFence.monsterName = variables[7];
                tmpFence.monsterNameAfterWeek = variables[8];
                tmpFence.yearOfCreation = Integer.parseInt(variables[9]);
                tmpFence.monthOfCreation = Integer.parseInt(variables[10]);
                tmpFence.dayOfCreation = Integer.parseInt(variables[11]);

                allFencesInGPS.add(tmpFence);
            }
        }
        // END of reading stored fences

        for (Geofence gf : triggeringGeofences)
        {
            // Triggers are matched to stored lines by request id. The first stored line with that
            // key wins, and a trigger with no stored line is left out.
            String geoKey = gf.getRequestId();
            // Now loop each stored geofence and see if you can reache it
            for (GeofenceInfo geofenceInfo : allFencesInGPS) {
                if (geofenceInfo.fenceKey.equals(geoKey))
                {
                    resoultGeofence.add(geofenceInfo);
                    break;
                }
            }
        }

        return resoultGeofence;
    }

    private void GetSharedInfo()
    {
        String allText = ReadFromFile(geofenceSharedFileName);
        String[] allLines = SplitToLines(allText);
        String[] variables;

        for (int i = 0; i < allLines.length; i++) {
            // Get a list of the variables split by // in my file
            variables = SplitToVariables(allLines[i]);

            // A shared-info line has six fields, and the first is ignored. The last matching line
            // wins; if no line matches, the fields keep their previous values.
            if (variables.length == 6) {
                title = variables[1];
                sharedMessageForNoMon = variables[2];
                sharedMessageForOneMon = variables[3];
                sharedMessageForTwoMons = variables[4];
                sharedMessageForMultipleMons = variables[5];
            }
        }
    }

    /**
     * Turns C# placeholders {0} to {4} into Java positional ones. For example, "{0} and {1} near"
     * becomes "%1$s and %2$s near". {5} and above are left as they are.
     */
    private String getFormatedStringFromCSToJava(String csMessage) {
        String resoultString = csMessage;

        boolean needToLoop = true;
        int whichParam = 0;

        while (needToLoop) {
            String repstring = "{" + whichParam + "}";
            String javaFormat = "%" + (whichParam + 1) + "$s";

            resoultString = resoultString.replace(repstring, javaFormat);

            whichParam++;

            if (whichParam >= 5)
                needToLoop = false;
        }

        return resoultString;
    }

    /**
     * Each template may refer only to as many placeholders as it is given arguments, or
     * String.format throws MissingFormatArgumentException. With three or more names, only the
     * first two are passed.
     */
    private String getNotificationMessage(String sharedMessageForNoMon, String sharedMessageForOneMon, String sharedMessageForTwoMons,
                                          String sharedMessageForMultipleMons, List<String> activeMonNames)
    {
        String resoultString = "";

        if (activeMonNames.size() == 0)
            resoultString = sharedMessageForNoMon;
        else if (activeMonNames.size() == 1)
            resoultString = String.format(sharedMessageForOneMon, activeMonNames.get(0));
        else if (activeMonNames.size() == 2)
            resoultString = String.format(sharedMessageForTwoMons, activeMonNames.get(0), activeMonNames.get(1));
        else
            resoultString = String.format(sharedMessageForMultipleMons, activeMonNames.get(0), activeMonNames.get(1));

        // Guards substring(0, 1), which throws on an empty string. Only the first character is
        // upper-cased.
        if (resoultString.isEmpty())
            return resoultString;

        return  resoultString.substring(0, 1).toUpperCase() + resoultString.substring(1);
    }

    /**
     * Method get creation week of the year, and the current week of the year and checks with them.
     * if creation week and current week are equal, then returns the first one, if not then the second one.
     */
    private String checkForWeekNumber(int yr, int mt, int dy, String week1, String week2)
    {
        // Get the default calendar of a locale then set the first day of the week to monday
        // and at least 4 days for the first week of the year
        Locale myLocale = new Locale("MONSTER BUSTER LOCALE");
        // Week numbers start on Monday and need four days in the first week, which is the ISO 8601
        // rule.
        Calendar currentCal = Calendar.getInstance(myLocale);
        int weekNumberCreated = 0;

        currentCal.setFirstDayOfWeek(Calendar.MONDAY);
        currentCal.setMinimalDaysInFirstWeek(4);

        // Set the creation date; month in java starts from 0 so it's minus one
        currentCal.set(yr, mt - 1, dy);
        // And grab the week number of the creation date
        weekNumberCreated = currentCal.get(Calendar.WEEK_OF_YEAR);
        long timeCreated = currentCal.getTimeInMillis();

        // Now get today's date
        Calendar todayCal = Calendar.getInstance();
        yr = todayCal.get(Calendar.YEAR);
        mt = todayCal.get(Calendar.MONTH);
        dy = todayCal.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is already 0-based, so unlike the creation month no one is subtracted
        // here.
        currentCal.set(yr, mt, dy);
        int currentWeekNumber = currentCal.get(Calendar.WEEK_OF_YEAR);

        // And now check if it was created this week, then returns a monster name otherwise another one;
        // the same week number a year or more apart is another week
        if (weekNumberCreated != currentWeekNumber || Math.abs(currentCal.getTimeInMillis() - timeCreated) >= 7L * 24 * 60 * 60 * 1000)
            return week2;

        return week1;
    }

    /**
     * The broadcast action and toj_package both name this service class. Only int flags equal to 1
     * become true extras; any other value gives false.
     */
    public void sendNotification(int id, long delay, String title, String message, String ticker,
                                 String launchParams, int sound, int vibrate, int lights, String largeIcon, String smallIcon, int bgColor,
                                 int executeMode, boolean alwaysShow) {
        final Intent i = new Intent("com.dorvezo.geofencing.GeofenceTransitionsIntentService");
        i.addFlags(65572);
        i.putExtra("toj_package", "com.dorvezo.geofencing.GeofenceTransitionsIntentService");
        i.putExtra("ticker", ticker);
        i.putExtra("title", title);
        i.putExtra("message", message);
        i.putExtra("launchParams", launchParams);
        i.putExtra("id", id);
        i.putExtra("color", bgColor);
        i.putExtra("sound", sound == 1);
        i.putExtra("vibrate", vibrate == 1);
        i.putExtra("lights", lights == 1);
        i.putExtra("l_icon", largeIcon);
        i.putExtra("s_icon", smallIcon);
        i.putExtra("alwaysShow", alwaysShow);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The request code is id, and FLAG_UPDATE_CURRENT keeps one PendingIntent per id carrying
        // the newest extras. Scheduling it again replaces any earlier alarm for that id.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Mode 2 is exact and may fire during idle, mode 1 is exact, and anything else is inexact.
        // Below API 23, set() is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (executeMode == 2)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
            else if (executeMode == 1)
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }
    }

    /**
     * Returns the whole file as text in the default charset. It returns "" if the file cannot be
     * opened, and whatever was read so far if a later read fails.
     */
    private String ReadFromFile(String filename)
    {
        String s = "";
        try
        {
            FileInputStream fIn = openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fIn);
            char[] inputBuffer = new char[READ_BLOCK_SIZE];

            int charRead;
            while ((charRead = isr.read(inputBuffer)) > 0)
            {
                // char to string conversion
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                s += readString;
            }

            isr.close();

            return s;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * String.split drops trailing empty lines. An input of "" yields one empty line, which the
     * field-count checks then skip.
     */
    private String[] SplitToLines(String allLines)
    {
        // First we split it into lines
        String[] lines = allLines.split(System.getProperty("line.separator"));
        return lines;
    }

    private String[] SplitToVariables(String oneLine)
    {
        // split takes a regex, but " // " holds no special characters, so the surrounding spaces
        // must match exactly.
        String[] variables = oneLine.split(" // ");
        return variables;
    }
}
