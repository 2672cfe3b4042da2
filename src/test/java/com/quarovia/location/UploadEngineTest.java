package com.quarovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.calvaza.location.epathmap.utils.JsonToArrayListUtils;
import com.fenrovia.engine.SensorElement;
import com.quarovia.location.uploadlocation.engine.SensorAdapter;
import com.quarovia.location.uploadlocation.engine.model.Satellite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The background-upload engine (uploadlocation.engine): SensorAdapter hands beacon scans to its
 * SAILSSensorEventListener, replayed from a recording (JsonToArrayListUtils) or live from the BLE source.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadEngineTest {
    private final List<List<Satellite>> scans = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void replayOfARecordingDeliversItsBeaconScans() throws Exception {
        String recording = "[{\"type\":3,\"timestamp\":1000,\"scanResult\":[{\"id_btle\":216322537423105,\"rssi\":-60},"
                + "{\"id_btle\":216322537423106,\"rssi\":-70}]},"
                + "{\"type\":1,\"timestamp\":1100,\"step\":1},"
                + "{\"type\":3,\"timestamp\":1200,\"scanResult\":[{\"id_btle\":216322537423107,\"rssi\":-65}]}]";
        List<SensorElement> records = new ArrayList<>();
        new JsonToArrayListUtils(recording, records).invoke();
        assertEquals(3, records.size());

        SensorAdapter adapter = new SensorAdapter(RuntimeEnvironment.getApplication())
                .setOnSensorEventListner(scans::add).load(records);
        adapter.playPlayer();
        long end = System.currentTimeMillis() + 5000;
        while (scans.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        adapter.stopPlayer();

        assertEquals(2, scans.size());
        assertEquals(2, scans.get(0).size());
        assertEquals(216322537423105L, scans.get(0).get(0).mBeacon.id_btle);
        assertEquals(-60, scans.get(0).get(0).getRSSI(), 1e-9);
        assertEquals(216322537423107L, scans.get(1).get(0).mBeacon.id_btle);
    }

    @Test
    public void liveBleSourceDeliversTheBeaconsSeenStrongestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        SensorAdapter adapter = new SensorAdapter(app).setOnSensorEventListner(scans::add).run();
        ClientTestBackend.advertise(app, new String[]{"C4:BE:84:00:01:01", "C4:BE:84:00:01:02"}, new int[]{-80, -60}, 7000);
        assertTrue(scans.size() > 0);
        List<Satellite> last = scans.get(scans.size() - 1);
        assertEquals(2, last.size());
        assertEquals(0xC4BE84000102L, last.get(0).mBeacon.id_btle);
        assertEquals(0xC4BE84000101L, last.get(1).mBeacon.id_btle);

        adapter.stop();
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(bm.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
