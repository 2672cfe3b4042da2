/*
 * Keeps a list of access-point rules and applies them to Wi-Fi scan results in two passes. A scan
 * survives only if it matches at least one ADD_IN rule, and is then dropped if it matches any
 * FILTER_OUT rule. Rules are added through the chainable addFilter. filterWithSort and
 * filterWithCount run the filter and order survivors strongest first, the latter keeping only the
 * top count.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiAPFilter {

    public static final int FILTER_OUT= 0,
                        ADD_IN = 1;

    /**
     * Any value other than 0 or 1 gives "NULL".
     */
    public static String TYPEtoString(int i){
        switch (i) {
            case 0:
                return "FILTER_OUT";
            case 1:
                return "ADD_IN";
        }
        return"NULL";
    }

    List<FilterObject> filterList = new ArrayList<FilterObject>();


    /**
     * One rule; a null ssid, a null vendor or an id of 0 each match any scan, so a rule with all
     * three unset matches everything.
     */
    public class FilterObject
    {
        private final long id;
        private final String ssid;
        private final String vendor;
        private final int type;

        FilterObject(long id,String ssid, String vendor, int type){
            this.ssid=ssid;
            this.id=id;
            this.vendor=vendor;
            this.type = type;
        }
    }

    /**
     * Orders by level descending: compare(-50, -70) gives -70 - (-50) = -20, so the stronger scan
     * comes first.
     */
    Comparator<ScanResult> comp = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult s1, ScanResult s2) {
             return  s2.level-s1.level;
        }
    };

    public List<ScanResult> filterWithSort(List<ScanResult> sRList){
        List<ScanResult> sRList1 = this.filter(sRList);
        Collections.sort(sRList1, comp);
        return sRList1;
    };
    /**
     * All survivors are returned when there are fewer than count; otherwise subList returns a view
     * over the first count entries of the sorted list.
     */
    public List<ScanResult> filterWithCount(List<ScanResult> sRList, int count){
        List<ScanResult> sRList1 = this.filter(sRList);
        Collections.sort(sRList1, comp);
        if(sRList1.size() < count)
            return sRList1;
        else
            return sRList1.subList(0, count);
    };


    /**
     * A scan matches a rule only when ssid, id and vendor all match; vendor is compared with the
     * BSSID's first eight characters, e.g. "aa:bb:cc" of "aa:bb:cc:dd:ee:ff". With no ADD_IN rule,
     * the result is empty.
     */
    List<ScanResult> filter(List<ScanResult> sRList){
        List<ScanResult> result = new ArrayList<ScanResult>();
            for (ScanResult scan : sRList) {
                for (FilterObject filterObj : this.filterList) {
                    //Add In
                    if (filterObj.type == ADD_IN) {
                        boolean ssidCondition=false, idCondition=false, vendorCondition=false;

                        if(filterObj.ssid == null)
                            ssidCondition=true;
                        else if (scan.SSID.equals(filterObj.ssid) )
                            ssidCondition=true;

                        if(!ssidCondition)
                            continue;

                        if(filterObj.id == 0)
                            idCondition =true;
                        else if (filterObj.id == WiFiAP.BSSIDStringToLongInt(scan.BSSID))
                            idCondition=true;

                        if(!idCondition)
                            continue;

                        if(filterObj.vendor == null)
                            vendorCondition =true;
                        else if (scan.BSSID.substring(0,8).equals(filterObj.vendor))
                            vendorCondition=true;

                        // Stopping at the first matching rule adds each scan at most once.
                        if(vendorCondition) {
                            result.add(scan);
                            break;
                        }
                    }
                }
            }
            // Iterating a copy lets scans be removed from result without disturbing the loop.
            List<ScanResult> result1 = new ArrayList<ScanResult>(result);
            //Filter out
            for (ScanResult scan : result1) {
                for (FilterObject filterObj : this.filterList) {
                    if (filterObj.type == FILTER_OUT) {
                        boolean ssidCondition=false, idCondition=false, vendorCondition=false;
                        if(filterObj.ssid == null)
                            ssidCondition=true;
                        else if (scan.SSID.equals(filterObj.ssid) )
                            ssidCondition=true;

                        if(!ssidCondition)
                            continue;

                        if(filterObj.id == 0)
                            idCondition =true;
                        else if (filterObj.id == WiFiAP.BSSIDStringToLongInt(scan.BSSID) )
                            idCondition=true;

                        if(!idCondition)
                            continue;

                        if(filterObj.vendor == null)
                            vendorCondition =true;
                        else if (scan.BSSID.substring(0,8).equals(filterObj.vendor))
                            vendorCondition=true;

                        if(vendorCondition){
                            result.remove(scan);
                            break;
                        }
                    }
                }
            }
        return result;
    };

    public WiFiAPFilter addFilter(long id,String ssid, String vendor, int type){
          filterList.add(new FilterObject(id,ssid,vendor,type));
        return this;
    }
}
