package com.calvaza.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.Constants;
import com.calvaza.location.epathmap.utils.MixpanelEvent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseObject;
import com.quarovia.location.ClientTestBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * MixpanelEvent's calls reach the MixpanelAPI instance made for the app that initialised the Epath SDK:
 * super properties (app, SDK version, share module, building, in-this-map) and tracked events.
 */
@RunWith(RobolectricTestRunner.class)
public class MixpanelEventTest {
    private ClientTestBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        // Mixpanel's uploads stay on this machine: every endpoint is a closed loopback port
        Bundle meta = new Bundle();
        for (String key : new String[]{"EventsEndpoint", "PeopleEndpoint", "GroupsEndpoint", "DecideEndpoint"}) {
            meta.putString("com.mixpanel.android.MPConfig." + key, "http://127.0.0.1:9/" + key);
        }
        meta.putBoolean("com.mixpanel.android.MPConfig.DisableDecideChecker", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void eventsAndSuperPropertiesReachTheAppsMixpanel() throws Exception {
        EpathLocationSDK.init(app);
        EpathLocationSDK.hasShareListener = true;
        Project project = ParseObject.create(Project.class);
        project.put("ipsmap_cloud_buildingid", "B001");
        project.put("name", "Sample B001");

        MixpanelEvent.init();
        MixpanelEvent.setProject(project);
        MixpanelEvent.isInThisMap(true);
        MixpanelEvent.clickRegion("Shop A", "Default");

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
        JSONObject superProperties = mixpanel.getSuperProperties();
        assertEquals(Constants.getAppName(app), superProperties.getString("App Name"));
        assertEquals("1", superProperties.getString("SDK Version Code"));
        assertEquals("1.0.0", superProperties.getString("SDK Version Name"));
        assertTrue(superProperties.getBoolean("Integration Share Module"));
        assertEquals("B001", superProperties.getString("Building Id"));
        assertEquals("Sample B001", superProperties.getString("Building Name"));
        assertTrue(superProperties.getBoolean("In This Map"));

        // the tracked event is queued in Mixpanel's database with its properties and the super properties
        File db = app.getDatabasePath("mixpanel");
        String[] event = new String[1];
        ClientTestBackend.idleUntil(() -> {
            if (!db.exists()) return false;
            try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = d.rawQuery("SELECT data FROM events", null)) {
                while (c.moveToNext()) {
                    if (c.getString(0).contains("Region OnClick")) event[0] = c.getString(0);
                }
            } catch (RuntimeException e) {
                return false;
            }
            return event[0] != null;
        }, 10_000);
        JSONObject properties = new JSONObject(event[0]).getJSONObject("properties");
        assertEquals("Shop A", properties.getString("Region Name"));
        assertEquals("Default", properties.getString("Page Status"));
        assertEquals("B001", properties.getString("Building Id"));
    }
}
