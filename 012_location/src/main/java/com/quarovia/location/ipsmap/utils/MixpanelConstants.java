/*
 * Holds only string constants, with no logic or state. Each EVENT_ constant names an event. The
 * constants listed after it share a name prefix and serve as its property keys and the fixed
 * values such a key can take, for example ENTER_SDK_MODE with ENTER_SDK_MODE_HOME and
 * ENTER_SDK_MODE_NAVIGATION. Every field is a static final String set from a literal, so Java
 * copies its text into each class that reads it. A changed value reaches those classes only when
 * they are recompiled.
 */
package com.quarovia.location.ipsmap.utils;

public class MixpanelConstants {


    //common name
    public static final String BUILDING_ID = "Building Id";
    /**
     * Keys under the common heading, BUILDING_ID above included, carry no event prefix, unlike the
     * grouped keys further down.
     */
    public static final String BUILDING_NAME = "Building Name";
    public static final String APP_NAME = "App Name";
    public static final String SDK_VERSION_CODE = "SDK Version Code";
    public static final String SDK_VERSION_NAME = "SDK Version Name";
    public static final String PARTNER_ID = "Partner Id";
    public static final String PARTNER_NAME = "Partner Name";
    public static final String BLUETOOTH_OPEN = "Bluetooth Open";
    public static final String IN_THIS_MAP = "In This Map";

    /**
     * RESULT, SUCCESS and FAIL hold the same text as LOC_SHARE_CREATE_RESULT,
     * LOC_SHARE_CREATE_RESULT_SUCCESS and LOC_SHARE_CREATE_RESULT_FAIL. The two sets compare equal
     * by value, yet they are separate constants that can be changed apart.
     */
    public static final String RESULT = "Result";
    public static final String SUCCESS = "Success";
    public static final String FAIL = "Fail";
    /**
     * No constant in this class is named as a value for this key, unlike the grouped keys below.
     */
    public static final String INTEGRATION_SHARE_MODULE = "Integration Share Module";


    /**
     * SDK INIT
     */
    public static final String EVENT_SDK_INIT = "SDK Init";


    /**
     * Timing Load Map
     */
    public static final String EVENT_TIMING_LOAD_MAP = "Timing Load Map";

    /**
     * Timing Location Fix
     */
    public static final String EVENT_TIMING_LOCATION_FIX = "Timing Location Fix";

    /**
     * Timing Keep SDK
     */
    public static final String EVENT_TIMING_KEEP_SDK = "Timing Keep SDK";

    /**
     * Enter SDK Mode
     */
    public static final String EVENT_ENTER_SDK_MODE = "Enter SDK Mode";
    /**
     * ENTER_SDK_MODE is the key, and ENTER_SDK_MODE_HOME and ENTER_SDK_MODE_NAVIGATION are its two
     * values. The two target location keys that follow are separate keys, not further values of
     * the mode.
     */
    public static final String ENTER_SDK_MODE = "Mode";
    public static final String ENTER_SDK_MODE_HOME = "Home Page";
    public static final String ENTER_SDK_MODE_NAVIGATION = "Navigation Page";
    /**
     * Same text as NAVIGATION_TARGET_LOCATION and FEEDBACK_NAVIGATION_TARGET_LOCATION, so a key
     * with this text cannot by itself show which of those groups set it.
     */
    public static final String ENTER_SDK_TARGET_LOCATION = "Target Location";
    public static final String ENTER_SDK_TARGET_LOCATION_ID = "Target LocationId";


    /**
     * Navigation
     */
    public static final String EVENT_NAVIGATION = "Navigation";
    /**
     * The mode takes NAVIGATION_MODE_SIMULATION or NAVIGATION_MODE_REAL.
     */
    public static final String NAVIGATION_MODE = "Navigation Mode";
    public static final String NAVIGATION_MODE_SIMULATION = "Simulation";
    public static final String NAVIGATION_MODE_REAL = "Real";
    public static final String NAVIGATION_START_LOCATION = "Start Location";
    public static final String NAVIGATION_START_FROM_MY_LOCATION = "My Location";
    public static final String NAVIGATION_TARGET_LOCATION = "Target Location";
    public static final String NAVIGATION_DISTANCE = "Distance";
    public static final String NAVIGATION_TIME = "Time";
    public static final String NAVIGATION_PERCENT = "Navigation Percent";
    /**
     * NAVIGATION_TARGET_FROM takes one of the four values after it. Two of them share text with
     * event names: NAVIGATION_TARGET_FROM_SEARCH equals EVENT_SEARCH, and
     * NAVIGATION_TARGET_FROM_LOCATION_SHARE equals EVENT_LOC_SHARE. Code that matches on strings
     * must therefore know whether it holds an event name or a property value.
     */
    public static final String NAVIGATION_TARGET_FROM = "Target Location From";
    public static final String NAVIGATION_TARGET_FROM_REGION_CLICK = "Region Click";
    public static final String NAVIGATION_TARGET_FROM_SEARCH = "Search";
    public static final String NAVIGATION_TARGET_FROM_LOCATION_SHARE = "Location Share";
    public static final String NAVIGATION_TARGET_FROM_LINK = "Link";


    /**
     * Feedback
     */
    public static final String EVENT_FEEDBACK = "Feedback";
    /**
     * FEEDBACK_CONTENT has the same text as SEARCH_CONTENT further down.
     */
    public static final String FEEDBACK_STAR = "Star";
    public static final String FEEDBACK_COMMENTS = "Comments";
    public static final String FEEDBACK_CONTENT = "Content";

    /**
     * These eight repeat the NAVIGATION_ keys and values from MODE through TIME with identical
     * text, but as separate constants. Editing one group leaves the other unchanged, so keeping
     * the two aligned means editing both.
     */
    public static final String FEEDBACK_NAVIGATION_MODE = "Navigation Mode";
    public static final String FEEDBACK_NAVIGATION_MODE_SIMULATION = "Simulation";
    public static final String FEEDBACK_NAVIGATION_MODE_REAL = "Real";
    public static final String FEEDBACK_NAVIGATION_START_LOCATION = "Start Location";
    public static final String FEEDBACK_NAVIGATION_START_FROM_MY_LOCATION = "My Location";
    public static final String FEEDBACK_NAVIGATION_TARGET_LOCATION = "Target Location";
    public static final String FEEDBACK_NAVIGATION_DISTANCE = "Distance";
    public static final String FEEDBACK_NAVIGATION_TIME = "Time";

    /**
     * FEEDBACK_CLICK takes FEEDBACK_CLICK_EXIT or FEEDBACK_CLICK_SUBMIT.
     */
    public static final String FEEDBACK_CLICK = "Click Button";
    public static final String FEEDBACK_CLICK_EXIT = "Exit Button";
    public static final String FEEDBACK_CLICK_SUBMIT = "Submit Button";


    /**
     * Region OnClick
     */
    public static final String EVENT_CLICK_REGION = "Region OnClick";
    /**
     * REGION_NAME_NOTHING is the only fixed value listed for REGION_NAME.
     */
    public static final String REGION_NAME = "Region Name";
    public static final String REGION_NAME_NOTHING = "Nothing";
    /**
     * REGION_PAGE_STATUS has seven values, from REGION_PAGE_STATUS_DEFAULT through
     * REGION_PAGE_STATUS_SHOW_SEARCH. Of these, REGION_PAGE_STATUS_LOCATION_SHARE has the same
     * text as EVENT_LOC_SHARE.
     */
    public static final String REGION_PAGE_STATUS = "Page Status";
    public static final String REGION_PAGE_STATUS_DEFAULT = "Default";
    public static final String REGION_PAGE_STATUS_SHOW_REGION = "Show Region";
    public static final String REGION_PAGE_STATUS_PRE_NAV = "Prepare Navigation";
    public static final String REGION_PAGE_STATUS_NAVIGATING = "Navigating";
    public static final String REGION_PAGE_STATUS_NAVIGATING_PAUSE = "Navigating Pause";
    public static final String REGION_PAGE_STATUS_LOCATION_SHARE = "Location Share";
    public static final String REGION_PAGE_STATUS_SHOW_SEARCH = "Search Result";


    /**
     * Search
     */
    public static final String EVENT_SEARCH = "Search";
    public static final String SEARCH_CONTENT = "Content";
    public static final String SEARCH_RESULT_SIZE = "Result Size";
    /**
     * SEARCH_FROM takes one of the seven SEARCH_FROM_ values below. Each has distinct text, so any
     * of them maps back to a single constant.
     */
    public static final String SEARCH_FROM = "Search From";
    public static final String SEARCH_FROM_MAP_VOICE = "Map Voice";
    public static final String SEARCH_FROM_SEARCH_VOICE = "Search Voice";
    public static final String SEARCH_FROM_SEARCH_TEXT = "Search Text";
    public static final String SEARCH_FROM_SEARCH_GENRE = "Search Genre";
    public static final String SEARCH_FROM_SEARCH_POI = "Search Poi";
    public static final String SEARCH_FROM_SEARCH_HOT = "Search Hot";
    public static final String SEARCH_FROM_SEARCH_HISTORY = "Search History";



    /**
     * Location Share
     */
    public static final String EVENT_LOC_SHARE_CLICK = "Location Share OnClick";

    /**
     * LOC_SHARE_CREATE_RESULT_FAIL_PAGE, whose name extends the FAIL value, takes
     * LOC_SHARE_CREATE_RESULT_FAIL_PAGE_CREATE or LOC_SHARE_CREATE_RESULT_FAIL_PAGE_NAME.
     */
    public static final String EVENT_LOC_SHARE_CREATE = "Location Share Create";
    public static final String LOC_SHARE_CREATE_RESULT = "Result";
    public static final String LOC_SHARE_CREATE_RESULT_SUCCESS = "Success";
    public static final String LOC_SHARE_CREATE_RESULT_FAIL = "Fail";
    public static final String LOC_SHARE_CREATE_RESULT_FAIL_PAGE = "Fail Page";
    public static final String LOC_SHARE_CREATE_RESULT_FAIL_PAGE_CREATE = "Create Page";
    public static final String LOC_SHARE_CREATE_RESULT_FAIL_PAGE_NAME = "Name Page";

    /**
     * LOC_SHARE_CLICK takes the five values from LOC_SHARE_CLICK_CLOSE through
     * LOC_SHARE_CLICK_COPY. Its key text is also used by LOC_SHARE_JOIN_DIALOG_CLICK.
     */
    public static final String EVENT_LOC_SHARE = "Location Share";
    public static final String LOC_SHARE_CLICK = "Click";
    public static final String LOC_SHARE_CLICK_CLOSE = "Close";
    public static final String LOC_SHARE_CLICK_WECHAT = "Wechat";
    public static final String LOC_SHARE_CLICK_QQ = "QQ";
    public static final String LOC_SHARE_CLICK_SMS = "SMS";
    public static final String LOC_SHARE_CLICK_COPY = "Copy";

    /**
     * LOC_SHARE_TYPE and its three values match LOC_SHARE_JOIN_TYPE and its three values text for
     * text.
     */
    public static final String LOC_SHARE_TYPE = "Type";
    public static final String LOC_SHARE_TYPE_FRIEND_LOCATION = "Friend Location";
    public static final String LOC_SHARE_TYPE_LOCATION_REGION = "Location Region";
    public static final String LOC_SHARE_TYPE_LOC_SHARE = "Location Share";

    public static final String EVENT_LOC_SHARE_JOIN = "Location Share Join";
    /**
     * LOC_SHARE_JOIN_FROM_COPY has the same text as LOC_SHARE_CLICK_COPY.
     */
    public static final String LOC_SHARE_JOIN_FROM = "Join From";
    public static final String LOC_SHARE_JOIN_FROM_URL = "Url";
    public static final String LOC_SHARE_JOIN_FROM_COPY = "Copy";
    public static final String LOC_SHARE_JOIN_TYPE = "Type";
    public static final String LOC_SHARE_JOIN_TYPE_FRIEND_LOCATION = "Friend Location";
    public static final String LOC_SHARE_JOIN_TYPE_LOCATION_REGION = "Location Region";
    public static final String LOC_SHARE_JOIN_TYPE_LOC_SHARE = "Location Share";

    public static final String EVENT_LOC_SHARE_JOIN_DIALOG = "Location Share Join Dialog";
    public static final String LOC_SHARE_JOIN_DIALOG_CLICK = "Click";
    public static final String LOC_SHARE_JOIN_DIALOG_CLICK_CLOSE = "Close";
    public static final String LOC_SHARE_JOIN_DIALOG_CLICK_JOIN = "Join";

    public static final String EVENT_LOC_SHARE_MY_LOCATION = "Location Share My Location";
    public static final String EVENT_LOC_SHARE_LOCATION_REGION = "Location Share Location Region";
    /**
     * LOC_SHARE_NAME has no event-specific prefix and follows both EVENT_LOC_SHARE_MY_LOCATION and
     * EVENT_LOC_SHARE_LOCATION_REGION, so no single event owns it by name.
     */
    public static final String LOC_SHARE_NAME = "Name";

    /**
     * Background Upload Data
     */
    public static final String EVENT_BACKGROUND_DATA = "Background Upload Data";
    /**
     * Unlike the keys above, these values are single camel-case words without spaces, and the
     * field names share no group prefix. Their text must therefore be matched exactly as spelled
     * here.
     */
    public static final String LOCATIONREGIONS="LocationRegions";
    public static final String LOCATIONREGION="LocationRegion";
    public static final String DEVICEID="DeviceId";
    public static final String FLOORNUMBER="FloorNumber";
    public static final String FLOORNAME="FloorName";
    public static final String DURATIONTME="DurationTime";
    public static final String PHONENUMBER="PhoneNumber";

}
