package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanFilterTest {

    private static ScanResult scan(String ssid, String bssid, int level) {
        ScanResult sr = new ScanResult();
        sr.SSID = ssid;
        sr.BSSID = bssid;
        sr.level = level;
        return sr;
    }

    @Test
    public void addInRulesThenFilterOutRulesStrongestFirst() {
        ScanFilter filter = new ScanFilter()
                .addRule(0, null, "00:11:22", ScanFilter.ADD_IN)
                .addRule(0, "guest", null, ScanFilter.FILTER_OUT);
        List<ScanResult> out = filter.filterAndSort(Arrays.asList(
                scan("mall", "00:11:22:33:44:01", -70),
                scan("mall", "00:11:22:33:44:02", -50),
                scan("guest", "00:11:22:33:44:03", -40),
                scan("other", "99:11:22:33:44:04", -30)));
        assertEquals(2, out.size());
        assertEquals("00:11:22:33:44:02", out.get(0).BSSID);
        assertEquals("00:11:22:33:44:01", out.get(1).BSSID);
    }
}
