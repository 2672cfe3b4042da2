/*
 * Turns the map's regions and a graph of nodes into OSM-style XML and back, and writes the current
 * render styles as a rendertheme document. Each map setter rebuilds regions from the superclass
 * regionList and then assigns every already loaded graph node to the regions that contain it, so
 * loadPathFile must run before the map is set for nodes to be linked. Parsing reads node elements
 * into graphNodes and links the nodes listed by each way as two-way neighbours. Both exporters
 * write every vertex as a node with a negative id first, then the ways that refer to those ids.
 * computeFitZoom derives a zoom level from a region's vertex bounds.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends MapView with XML import and export of LocationRegion paths and of the render theme.
 */
class XmlMapView extends MapView {

    static char[] EMPTY_CHARS_A = {};
    static char[] EMPTY_CHARS_B = {};
    /**
     * Graph nodes read from path.xml by parseOsm, which replaces the list on each parse; findNode
     * searches it and linkNodesToRegions assigns its entries to regions.
     */
    List<FloorData.FloorCell> graphNodes = new ArrayList<>();
    /**
     * Rebuilt by rebuildRegions on every map change, which fills it only with regions whose navi
     * flag is set or whose label is #ZONE; both OSM exporters read it.
     */
    List<LocationRegion> regions = new ArrayList<>();

    XmlMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used to save the current style of each render rule of the map using XML
     *
     * @return return the Rendertheme file converted to java String
     */
    String toRenderThemeXml() {
        // Output is built in memory, and any serializer failure is rethrown unchecked, so callers
        // get either the whole document or an exception, never a partial string.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // The CR LF and tab text events only lay the document out with one render element per
            // line; XML readers see them as whitespace.
            serializer.text("\r\n");
            serializer.startTag("", "rendertheme");
            serializer.text("\r\n");
            // With an empty renderList the result is just an empty rendertheme element.
            if (renderList.size() != 0) {
                for (Region.Render style : renderList) {
                    serializer.text("\t");
                    serializer.startTag("", "render");
                    serializer.attribute("", "name", style.name);
                    serializer.attribute("", "level", Integer.toString(style.levelShow));
                    // Each paint group is written only when that paint exists, so a style without
                    // a fill carries neither fill nor fill-alpha.
                    if (style.fill != null) {
                        serializer.attribute("", "fill", "#" + String.format("%06X", style.fill.getColor()));
                        // Alpha 0..255 becomes a fraction rounded to one decimal: alpha 128 gives
                        // round(1280 / 255 = 5.02) = 5, written as 0.5, and alpha 255 gives 1.0.
                        serializer.attribute("", "fill-alpha", Float.toString((float) Math.round(style.fill.getAlpha() * 10 / 255f) / 10f));
                    }
                    if (style.stroke != null) {
                        serializer.attribute("", "stroke", "#" + String.format("%06X", style.stroke.getColor()));
                        serializer.attribute("", "stroke-alpha", Float.toString((float) Math.round(style.stroke.getAlpha() * 10 / 255f) / 10f));
                        // Stroke width is divided by ScreenDensity.density and truncated: width 7
                        // at density 2 gives 3.5, written as 3.
                        serializer.attribute("", "stroke-width", Integer.toString((int) (style.stroke.getStrokeWidth() / ScreenDensity.density)));
                    }
                    if (style.textFill != null) {
                        serializer.attribute("", "text-fill", "#" + String.format("%06X", style.textFill.getColor()));
                        // text-level is written only inside the textFill branch, so a style
                        // without a text fill loses its text level in the export.
                        serializer.attribute("", "text-level", Integer.toString(style.textLevelShow));
                    }
                    if (style.textStroke != null) {
                        serializer.attribute("", "text-stroke", "#" + String.format("%06X", style.textStroke.getColor()));
                        serializer.attribute("", "text-stroke-width", Integer.toString((int) (style.textStroke.getStrokeWidth() / ScreenDensity.density)));
                        // Text size has 0.5 taken off before it is divided by the density from the
                        // context's display metrics, and is then rounded: size 24.5 at density 2
                        // gives 24 / 2 = 12. The stroke widths use ScreenDensity.density instead.
                        serializer.attribute("", "text-size", Integer.toString(Math.round((style.textStroke.getTextSize() - 0.5f) / getContext().getResources().getDisplayMetrics().density)));
                    }
                    serializer.endTag("", "render");
                    serializer.text("\r\n");
                }
            }
            serializer.endTag("", "rendertheme");
            serializer.text("\r\n");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    void redrawAll() {
        redrawMapItems();
        redraw();
    }

    /**
     * Each labelled region is converted into an OSM-style XML way together with its nodes.
     * Only the basic tags are written.
     *
     * @return the converted XML as a string
     */
    String toSimpleOsmXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.text("\r\n");
            serializer.startTag("", "osm");
            serializer.attribute("", "version", "0.6");
            serializer.attribute("", "upload", "true");
            serializer.attribute("", "generator", "JOSM");
            serializer.text("\r\n");
            // Two passes walk the same list in the same order: the first writes every vertex as a
            // node, the second writes the ways. Regions with an empty label are skipped in both
            // passes, which keeps the node ids of the first pass aligned with the nd refs of the
            // second.
            if (regions.size() != 0) {
                int count = 1;
                int way = 1;
                for (LocationRegion path : regions) {
                    if (path.label.length() == 0) {
                        continue;
                    } else
                        for (SAILS.GeoNode p : path.mBoundaryVertexList) {
                            serializer.text("\t");
                            serializer.startTag("", "node");
                            // Ids are negative and keep counting across regions: with labelled
                            // regions A of 3 vertices and B of 2, the nodes are -1 to -5. A vertex
                            // shared by two regions is written twice, once for each region.
                            serializer.attribute("", "id", "-" + Integer.toString(count));
                            serializer.attribute("", "lat", Double.toString(p.latitude));
                            serializer.attribute("", "lon", Double.toString(p.longitude));
                            serializer.endTag("", "node");
                            serializer.text("\r\n");
                            count++;
                        }
                }
                // Reset so the way pass replays the same id sequence: way -1 (A) refers to -1, -2,
                // -3 and way -2 (B) to -4, -5, while the way numbers count separately.
                count = 1;

                for (LocationRegion path : regions) {
                    if (path.label.length() == 0) {
                        continue;
                    } else {
                        serializer.text("\t");
                        serializer.startTag("", "way");
                        serializer.attribute("", "id", "-" + Integer.toString(way));
                        serializer.text("\r\n\t");

                        for (SAILS.GeoNode p : path.mBoundaryVertexList) {
                            serializer.text("\t");
                            serializer.startTag("", "nd");
                            serializer.attribute("", "ref", "-" + Integer.toString(count));
                            serializer.endTag("", "nd");
                            serializer.text("\r\n\t");
                            count++;
                        }

                        serializer.text("\t");
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "label");
                        serializer.attribute("", "v", path.label);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");

                        // Only a region labelled exactly #ZONE carries its fusionCoefficient,
                        // written under the key errordistance.
                        if (path.label.equals("#ZONE")) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "errordistance");
                            serializer.attribute("", "v", Double.toString(path.fusionCoefficient));
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }

                        // Optional tags are written only when set; absent ones are left out rather
                        // than written empty.
                        if (path.type != null) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "type");
                            serializer.attribute("", "v", path.type);
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }

                        if (path.chinese_t != null) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "chinese_t");
                            serializer.attribute("", "v", path.chinese_t);
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }

                        if (path.chinese_s != null) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "chinese_s");
                            serializer.attribute("", "v", path.chinese_s);
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }
                        if (path.english != null) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "english");
                            serializer.attribute("", "v", path.english);
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }
                        if (path.japanese != null) {
                            serializer.startTag("", "tag");
                            serializer.attribute("", "k", "japanese");
                            serializer.attribute("", "v", path.japanese);
                            serializer.endTag("", "tag");
                            serializer.text("\r\n\t\t");
                        }
                        // The level tag is written unconditionally and is always the last tag of
                        // the way.
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "level");
                        serializer.attribute("", "v", Integer.toString(path.level));
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t");

                        serializer.endTag("", "way");
                        serializer.text("\r\n");
                        way++;
                    }
                }
            }
            serializer.endTag("", "osm");
            serializer.text("\r\n");
            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exports every region, labelled or not, as an OSM-style XML way with its nodes,
     * including the extended tags (subtype, url, uuid, self and goto).
     *
     * @return The full-converted string
     */
    String toFullOsmXml() {
        // Same layout as toSimpleOsmXml, but no region is skipped, so node and way numbering
        // covers every entry of regions, unlabelled ones included.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.text("\r\n");
            serializer.startTag("", "osm");
            serializer.attribute("", "version", "0.6");
            serializer.attribute("", "upload", "true");
            serializer.attribute("", "generator", "JOSM");
            serializer.text("\r\n");
            if (regions.size() != 0) {
                int count = 1;
                int way = 1;
                for (LocationRegion path : regions) {
                    for (SAILS.GeoNode p : path.mBoundaryVertexList) {
                        serializer.text("\t");
                        serializer.startTag("", "node");
                        serializer.attribute("", "id", "-" + Integer.toString(count));
                        serializer.attribute("", "lat", Double.toString(p.latitude));
                        serializer.attribute("", "lon", Double.toString(p.longitude));
                        serializer.endTag("", "node");
                        serializer.text("\r\n");
                        count++;
                    }

                }
                // Restarting at 1 replays the node numbering of the first pass, so each nd ref
                // matches the node written for the same vertex.
                count = 1;

                for (LocationRegion path : regions) {
                    serializer.text("\t");
                    serializer.startTag("", "way");
                    serializer.attribute("", "id", "-" + Integer.toString(way));
                    serializer.text("\r\n\t");

                    for (SAILS.GeoNode p : path.mBoundaryVertexList) {
                        serializer.text("\t");
                        serializer.startTag("", "nd");
                        serializer.attribute("", "ref", "-" + Integer.toString(count));
                        serializer.endTag("", "nd");
                        serializer.text("\r\n\t");
                        count++;
                    }

                    serializer.text("\t");
                    serializer.startTag("", "tag");
                    serializer.attribute("", "k", "label");
                    serializer.attribute("", "v", path.label);
                    serializer.endTag("", "tag");
                    serializer.text("\r\n\t\t");

                    if (path.label.equals("#ZONE")) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "errordistance");
                        serializer.attribute("", "v", Double.toString(path.fusionCoefficient));
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }

                    if (path.type != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "type");
                        serializer.attribute("", "v", path.type);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    // subtype, url, uuid, self and goto are written only by this full export; the
                    // simple export leaves them out.
                    if (path.subtype != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "subtype");
                        serializer.attribute("", "v", path.subtype);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    if (path.chinese_t != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "chinese_t");
                        serializer.attribute("", "v", path.chinese_t);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }

                    if (path.chinese_s != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "chinese_s");
                        serializer.attribute("", "v", path.chinese_s);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    if (path.english != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "english");
                        serializer.attribute("", "v", path.english);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    if (path.japanese != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "japanese");
                        serializer.attribute("", "v", path.japanese);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    if (path.url != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "url");
                        serializer.attribute("", "v", path.url);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    if (path.uuid != null) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "uuid");
                        serializer.attribute("", "v", path.uuid);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }

                    // Integer.MAX_VALUE marks self as unset, the same sentinel rebuildRegions
                    // checks before copying the value.
                    if (path.self != Integer.MAX_VALUE) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "self");
                        serializer.attribute("", "v", Integer.toString(path.self));
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    // The ids are joined with commas and no trailing separator: a list 4, 7, 9
                    // becomes 4,7,9, because the loop breaks after the last id instead of
                    // appending another comma.
                    if (!path.goToList.isEmpty()) {
                        serializer.startTag("", "tag");
                        serializer.attribute("", "k", "goto");
                        int count2 = 0;
                        String right = "";
                        for (Integer id : path.goToList) {
                            right = right + Integer.toString(id);
                            count2++;
                            if (count2 == path.goToList.size())
                                break;
                            else
                                right = right + ",";
                        }
                        serializer.attribute("", "v", right);
                        serializer.endTag("", "tag");
                        serializer.text("\r\n\t\t");
                    }
                    serializer.startTag("", "tag");
                    serializer.attribute("", "k", "level");
                    serializer.attribute("", "v", Integer.toString(path.level));
                    serializer.endTag("", "tag");
                    serializer.text("\r\n\t");

                    serializer.endTag("", "way");
                    serializer.text("\r\n");
                    way++;
                }
            }
            serializer.endTag("", "osm");
            serializer.text("\r\n");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Util used for searching a graph node by its id.
     *
     * @param id The id in question
     * @return If the result exists returns it, otherwise null.
     */
    private FloorData.FloorCell findNode(int id) {
        // Linear scan that returns the first node with a matching id, so when path.xml repeats an
        // id the later duplicates are never found; readWay calls this once per nd ref.
        FloorData.FloorCell right = null;
        if (this.graphNodes == null)
            return null;
        for (FloorData.FloorCell path : graphNodes) {
            if (path.id == id) {
                right = path;
                break;
            }
        }
        return right;
    }

    /**
     * Handler of the simplified OSM file. Node elements become graph nodes,
     * way elements link the nodes they reference; other elements are skipped.
     *
     * @param parser An object that contains all tag structure in xml
     */
    private void parseOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Both lists are replaced before reading, so a new parse discards the nodes of any earlier
        // file; nodeList is the superclass field and is only reset here.
        this.nodeList = new ArrayList<>();
        this.graphNodes = new ArrayList<>();
        // Throws unless the parser already sits on the osm start tag, which loadFromReader ensures
        // by calling nextTag first.
        parser.require(XmlPullParser.START_TAG, "", "osm");
        // The loop ends at the first end tag at this depth, the closing osm tag; text and
        // whitespace events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("node")) {
                FloorData.FloorCell temp = parseNode(parser);
                graphNodes.add(temp);
            } else if (name.equals("way")) {
                // Ways resolve their refs through findNode against the nodes read so far, so a way
                // can only link node elements that appear before it in the file.
                readWay(parser);
            } else {
                skip(parser);
            }
        }

    }

    /**
     * The method to handle <node/> tag in xml
     *
     * @param parser An object that contains a node structure in xml
     * @return The graph node read from the tag's attributes
     */
    private FloorData.FloorCell parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Missing attributes keep these defaults, so a node without lat gets latitude 0. Negative
        // ids such as -3, as the exporters write them, parse directly. A malformed number throws
        // NumberFormatException, which loadFromReader does not catch.
        int id = 0;
        double longitude = 0;
        double latitude = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("id")) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lon")) {
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lat")) {
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            }
        }
        // Consumes the rest of the node element, handing every child start tag to skip, so that
        // parseOsm resumes after the node's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else
                skip(parser);
        }
        return new FloorData.FloorCell(id, longitude, latitude);
    }

    /**
     * Given a xml-formatted file, the method creates for its parser and start parsing it.
     *
     * @param reader A InputStreamReader that connects to the xml file
     */
    void loadFromReader(InputStreamReader reader) {
        // Parse errors are logged and swallowed; because parseOsm replaces graphNodes before
        // reading, a failure partway through leaves only the nodes parsed so far.
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
            // Moves past the XML declaration and whitespace to the root start tag, as parseOsm
            // requires.
            parser.nextTag();
            parseOsm(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMapAndRenderFile(int mapResourceId, int renderStyleFileResourceId) {
        super.setMapAndRenderFile(mapResourceId, renderStyleFileResourceId);
        // rebuildRegions reads regionList, so it runs after the superclass has handled the new
        // map; the other two map setters keep the same order.
        rebuildRegions();

    }

    @Override
    public void setMapFile(File mapFile) {
        super.setMapFile(mapFile);
        rebuildRegions();
    }

    @Override
    public void setMapAndRenderFile(File mapFile, File renderStyleFile) {
        super.setMapAndRenderFile(mapFile, renderStyleFile);
        rebuildRegions();
    }

    /**
     * Looks for path.xml directly inside parentDir. Returns false when the directory is missing or
     * unreadable or lacks the file, and true once the file exists, even when opening or parsing it
     * fails, since those errors are only printed. Call it before setting the map so that
     * rebuildRegions can link the loaded nodes.
     */
    boolean loadPathFile(File parentDir) {
        if (parentDir.isDirectory() && parentDir.canRead()) {
            File path = new File(parentDir, "path.xml");
            if (!path.exists())
                return false;
            else {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(path);
                    loadFromReader(new InputStreamReader(fileInputStream));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } else
            return false;
    }

    /**
     * Compute the highest zoom level at which the given region's bounds fit into the view
     *
     * @param region The region to fit; a null region gives 0.
     * @return amount for zoom level
     */
    float computeFitZoom(LocationRegion region) {
        // The search starts at zoom 22 and steps down one level at a time.
        float pr = 22f;
        if (region == null)
            return 0f;
        BoundingBox box = null;
        // Builds the region's bounds one vertex at a time, making a new BoundingBox with the
        // per-axis minimum and maximum; the first vertex gives a zero-size box.
        for (SAILS.GeoNode path : region.mBoundaryVertexList) {
            if (box == null) {
                box = new BoundingBox(path.latitude, path.longitude, path.latitude, path.longitude);
            } else {
                double minLatitude = box.minLatitude, maxLatitude = box.maxLatitude, minLongitude = box.minLongitude, maxLongitude = box.maxLongitude;
                if (path.latitude < box.minLatitude)
                    minLatitude = path.latitude;
                if (path.latitude > box.maxLatitude)
                    maxLatitude = path.latitude;
                if (path.longitude < box.minLongitude)
                    minLongitude = path.longitude;
                if (path.longitude > box.maxLongitude)
                    maxLongitude = path.longitude;
                box = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
            }
        }
        // Tries each zoom from 22 down to 0 and stops at the first whose view box, centred on the
        // region's centre, strictly contains the bounds. Example: if the bounds fit at 18 but not
        // at 19, the result is 18. If even zoom 0 fails, the loop ends with pr at -1 and that is
        // returned.
        while (pr >= 0) {
            BoundingBox test = getMapViewPosition().getBoundingBox(region.getCenterLatitude(), region.getCenterLongitude(), pr);
            // The comparisons are strict, so bounds that exactly touch an edge of the view box do
            // not count as fitting.
            if (box.minLatitude > test.minLatitude && box.maxLatitude < test.maxLatitude && box.minLongitude > test.minLongitude && box.maxLongitude < test.maxLongitude) {
                break;
            }
            pr--;
        }
        return pr;

    }

    /**
     * Rebuilds the LocationRegion list from the map's regions after a map or render file is set,
     * then links the graph nodes to the regions containing them.
     */
    private void rebuildRegions() {
        // regions is replaced on every call, dropping the earlier LocationRegion objects together
        // with their containedNodes.
        regions = new ArrayList<>();
        if (regionList.size() != 0) {
            for (Region region : regionList) {
                // Only regions with the navi flag and the #ZONE region are kept; all others stay
                // out of regions and therefore out of both exports.
                if (!region.navi && !region.label.equals("#ZONE"))
                    continue;
                LocationRegion member = new LocationRegion();
                member.label = region.getLabel();
                for (GeoPoint pos : region.getVertexList()) {
                    // Each map vertex is copied into a new GeoNode, with the arguments passed
                    // longitude first.
                    SAILS.GeoNode p = new SAILS.GeoNode(pos.longitude, pos.latitude);
                    member.mBoundaryVertexList.add(p);
                }
                // The filled vertex list is handed to the region's own setter only after all
                // vertices have been added.
                member.setVertexList(member.mBoundaryVertexList);
                member.fusionCoefficient = region.fusionCoefficient;
                member.level = region.level;
                if (region.url != null)
                    member.url = region.url;
                if (region.uuid != null) {
                    member.uuid = region.uuid;
                }
                if (region.chinese_t != null)
                    member.chinese_t = region.chinese_t;
                if (region.chinese_s != null)
                    member.chinese_s = region.chinese_s;
                if (region.english != null)
                    member.english = region.english;
                if (region.japanese != null)
                    member.japanese = region.japanese;
                if (region.type != null)
                    member.type = region.type;
                if (region.subtype != null)
                    member.subtype = region.subtype;
                // The MAX_VALUE sentinel means self is unset, so it is copied only when set.
                if (region.self != Integer.MAX_VALUE)
                    member.self = region.self;
                // The goto ids are copied one by one into the member's own list instead of sharing
                // the region's list.
                if (!region.goToList.isEmpty()) {
                    for (Integer id : region.goToList)
                        member.goToList.add(id);
                }
                regions.add(member);
            }
            // Linking uses graphNodes as they are at this moment, so nodes loaded later are not
            // assigned until linkNodesToRegions is called again. With an empty regionList no
            // linking happens.
            linkNodesToRegions();
        }
    }

    /**
     * Adds every graph node to the node list of each region that contains it.
     */
    void linkNodesToRegions() {
        // Every pair of region and node is tested, so the cost is regions times nodes, and a node
        // inside overlapping regions is added to each of them. containedNodes is created only when
        // the first contained node is found.
        for (LocationRegion region : regions) {
            for (FloorData.FloorCell node : graphNodes) {
                if (region.isInRegion(node.getLongitude(), node.getLatitude())) {
                    if (region.containedNodes == null)
                        region.containedNodes = new ArrayList<>();
                    region.containedNodes.add(node);
                }
            }
        }
    }

    /**
     * Delegates unchanged to MapView, as do the two overrides below.
     */
    @Override
    public void setAnimationToZoom(float zoom) {
        super.setAnimationToZoom(zoom);
    }

    @Override
    public void setAnimationMoveMapTo(GeoPoint geoPoint) {
        super.setAnimationMoveMapTo(geoPoint);
    }

    @Override
    public void autoSetMapZoomAndView() {
        super.autoSetMapZoomAndView();
    }

    /**
     * Links consecutive pre-read nodes referenced by a way as neighbours
     *
     * @param parser The object contains tags of a way
     */
    private void readWay(XmlPullParser parser) throws XmlPullParserException, IOException {
        // pre holds the node of the previous nd ref; each ref that resolves is linked in both
        // directions with the one before it, turning the way into a chain of neighbours.
        FloorData.FloorCell pre = null, cur = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("nd")) {
                // cur is cleared for each nd, and pre takes cur even when the ref is unknown, so
                // an unknown ref breaks the chain: refs -1, -99, -2 with no node -99 leave -1 and
                // -2 unlinked.
                cur = null;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        cur = findNode(Integer.parseInt(parser.getAttributeValue(i)));
                        if (pre != null && cur != null) {
                            pre.neighbors.add(cur);
                            cur.neighbors.add(pre);
                        }
                        pre = cur;
                    }
                }
                // Moves to the end of the nd element, which for the self-closing nd tags the
                // exporters write is its matching end tag.
                parser.nextTag();
            } else {
                // Tag elements and anything else inside a way are skipped, so labels, levels and
                // other tags are not read back.
                skip(parser);
            }
        }
    }

}
