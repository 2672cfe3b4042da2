/*
 * MREMapView turns the map's loaded shapes into LocationRegion objects, builds a graph of path
 * nodes from an OSM-style XML file, reports taps and long presses on regions to listeners, and
 * writes regions and render styles back out as XML text. Each map-loading override calls the
 * superclass and then loadRegions, which rebuilds zoneRegions and labeledRegions from regionList
 * and finally attaches path nodes to the zone regions they fall inside. Path nodes come from
 * loadFromDirectory, which goes through readXml and parseOsm; parseOsm hands each child element to
 * parseNode or parseWay, and parseWay links the nodes into neighbour chains. The shared state is
 * the nodes list and the two region lists. Nodes read after a map load are attached to regions
 * only the next time loadRegions runs.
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
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Package-private view that adds region hit-testing, path-graph loading and XML export on top of
 * MapView; region data is valid only after one of the map-loading overrides has run loadRegions.
 */
class MREMapView extends MapView {
    MREMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Path-graph nodes read from path.xml; parseOsm replaces the list, findNode searches it, and
     * linkNodesToRegions scans it against every zone region.
     */
    List<PathFinder.PixelNode> nodes = new ArrayList<>();
    /**
     * Regions whose shape has its dirty flag set or whose title is "#ZONE"; these serve long-press
     * hits, path-node linking and both OSM exports.
     */
    List<LocationRegion> zoneRegions = new ArrayList<>();

    /* Hold all regions that must be labeled */
    public List<LocationRegion> labeledRegions = new ArrayList<>();

    /* Listeners for map and region clicks */
    OnMapClickListener mapClickListener = null;
    /**
     * A null listener means that gesture does nothing; the long-click listener is fed from
     * zoneRegions and the click listener from labeledRegions.
     */
    OnRegionLongClickListener regionLongClickListener = null;
    OnRegionClickListener regionClickListener = null;


    /**
     * Linear search that returns the first node with a matching id, so with duplicate ids the
     * earlier node wins; returns null when nodes is null or nothing matches. parseWay calls it
     * once per ref, so reading ways costs nodes × refs comparisons.
     */
    private PathFinder.PixelNode findNode(int id) {
        if (nodes == null)
            return null;

        for (PathFinder.PixelNode node: nodes) {
            if (node.id == id) {
                return node;
            }
        }

        return null;
    }


    /**
     * Clears nodes first, so each read replaces the previous graph rather than adding to it;
     * readXml positions the parser on the root start tag before calling this.
     */
    private void parseOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
        nodeList = new ArrayList<>();
        nodes = new ArrayList<>();

        // Throws XmlPullParserException when the current event does not match, which readXml
        // catches and logs, leaving nodes empty.
        parser.require(XmlPullParser.START_TAG, "", "");

        // Each child handler consumes its whole element, so the next END_TAG seen here is the
        // root's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Nodes are added in file order; a way can only resolve refs to nodes that came before
            // it in the file, since findNode searches the list built so far.
            if (name.equals("node")) {
                nodes.add(parseNode(parser));
            } else if (name.equals("way")) {
                parseWay(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Parses the attributes of a node and skips its child elements by
     * calling skip().
     */
    private PathFinder.PixelNode parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Attributes that are missing leave id at 0 and the coordinates at 0.0; a non-numeric
        // value throws NumberFormatException, which readXml's two catch clauses do not handle.
        int id = 0;
        double x = 0, y = 0;
        // Longitude is stored as x and latitude as y, the same order linkNodesToRegions passes to
        // isInRegion through getX and getY.
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if (parser.getAttributeName(i).equals(""))
                id = Integer.parseInt(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lon"))
                x = Double.parseDouble(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lat"))
                y = Double.parseDouble(parser.getAttributeValue(i));
        }

        // Skips any nested child elements and stops on this node's own end tag, so parseOsm
        // resumes at the next sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            skip(parser);
        }

        return new PathFinder.PixelNode(id, x, y);
    }


    /**
     * Rebuilds both region lists from regionList, creating one LocationRegion per MapShape. With
     * an empty regionList it returns early with both lists empty and no node linking.
     */
    private void loadRegions() {
        zoneRegions = new ArrayList<>();
        labeledRegions = new ArrayList<>();
        if (regionList.size() == 0)
            return;

        for (MapShape lstNode : regionList) {
            LocationRegion region = new LocationRegion();


            MapShape baseNode = lstNode;

            // A shape id that is not a decimal long throws NumberFormatException and ends the load
            // with the lists only partly filled.
            region.id = Long.parseLong(baseNode.id);
            region.renderName = baseNode.getStyle().label;
            region.navi = baseNode.dirty;
            region.show_label = baseNode.selected;
            region.show_region = baseNode.enabled;
            region.reverse_enable = baseNode.clickable;
            region.label = baseNode.getTitle();

            // Vertices are stored longitude first, then handed to setVertexList once the boundary
            // list is complete.
            for (GeoPoint geoPt : lstNode.getPoints()) {
                SAILS.GeoNode geoNode = new SAILS.GeoNode(geoPt.longitude, geoPt.latitude);
                region.mBoundaryVertexList.add(geoNode);
            }
            region.setVertexList(region.mBoundaryVertexList);
            // The numeric fields cross over: flags becomes level, level becomes order, rank
            // becomes stack, and scale becomes fusionCoefficient, which the exports later write as
            // errordistance.
            region.fusionCoefficient = baseNode.scale;
            region.level = baseNode.flags;
            region.order = baseNode.level;
            region.stack = baseNode.rank;

            // A null tag leaves the region's own default value for that field untouched.
            String tag = baseNode.tagSeven;
            if (tag != null)
                region.url = tag;

            tag = baseNode.tagEight;
            if (tag != null)
                region.uuid = tag;

            tag = baseNode.tagOne;
            if (tag != null)
                region.chinese_t = tag;

            tag = baseNode.tagTwo;
            if (tag != null)
                region.chinese_s = tag;

            tag = baseNode.tagThree;
            if (tag != null)
                region.english = tag;

            tag = baseNode.tagFour;
            if (tag != null)
                region.japanese = tag;

            tag = baseNode.tagFive;
            if (tag != null)
                region.type = tag;

            tag = baseNode.tagSix;
            if (tag != null)
                region.subtype = tag;

            // Integer.MAX_VALUE means unset; toDetailedXml tests the same sentinel before writing
            // the self tag.
            int val = baseNode.minZoom;
            if (val != Integer.MAX_VALUE)
                region.self = val;

            // Copies the shape's point indices into goToList in order; toDetailedXml later joins
            // them into the goto tag.
            if (!lstNode.pointIndices.isEmpty()) {
                for (Integer go : lstNode.pointIndices) {
                    region.goToList.add(go);
                }
            }

            tag = baseNode.tagNine;
            if (tag != null)
                region.icon_sails = tag;

            tag = baseNode.tagTen;
            if (tag != null)
                region.title = tag;

            tag = baseNode.tagEleven;
            if (tag != null)
                region.show_3d_height = tag;

            // The angle is copied only when a panorama tag is present, so a region without a
            // panorama keeps its default angle.
            tag = baseNode.tagTwelve;
            if (tag != null) {
                region.panorama = tag;
                region.angle = baseNode.weight;
            }

            // Membership in zoneRegions and labeledRegions is decided separately, so one region
            // can sit in both lists or in neither.
            if (baseNode.dirty || baseNode.title.equals("#ZONE"))
                zoneRegions.add(region);

            // A region goes into labeledRegions when its style label is non-empty, and only those
            // regions answer taps.
            boolean lbl = !baseNode.getStyle().label.equals("");
            if (lbl)
                labeledRegions.add(region);
        }

        /* Link the regions to the path nodes */
        linkNodesToRegions();
    }

    /**
     * Links referenced nodes into a chain: for refs 1, 2, 3 it adds 1↔2 and 2↔3. An unresolved ref
     * sets current to null, which breaks the chain, so the next resolved node is not linked to the
     * one before the gap.
     */
    private void parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
        PathFinder.PixelNode previous = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("")) {
                // Starting from previous means a matching child with no ref attribute keeps the
                // chain going from the last resolved node.
                PathFinder.PixelNode current = previous;

                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        current = findNode(Integer.parseInt(parser.getAttributeValue(i)));

                        /* If both nodes found, link them together */
                        if (previous != null && current != null) {
                            // Links are added in both directions so the graph can be walked either
                            // way along the way.
                            previous.neighbors.add(current);
                            current.neighbors.add(previous);
                        }
                    }
                }

                previous = current;
                // Assumes the matched child has no nested elements; nextTag moves straight to its
                // end tag.
                parser.nextTag(); // move to the end of this element
            } else {
                skip(parser);
            }
        }
    }

    /** Interface definition for a callback to be invoked when the map is clicked. */
    public interface OnMapClickListener {
        /**
         * Called with the screen coordinates of the click.
         */
        boolean onClick(int x, int y);
    }

    /**
     * Receives the zone regions under a long press, sorted by RegionByLevelComparator.
     */
    public interface OnRegionLongClickListener {

        void onLongClick(List<LocationRegion> list);
    }

    /**
     * Receives the labeled regions under a tap, sorted by RegionByAreaComparator.
     */
    public interface OnRegionClickListener {

        void onClick(List<LocationRegion> regionList);
    }


    /**
     * Sets the callback that will be called when the map has been clicked
     * @param listener
     *              The callback that will run
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnRegionLongClickListener(OnRegionLongClickListener listener){
        this.regionLongClickListener = listener;
    }

    public void setOnRegionClickListener(OnRegionClickListener listener) {
        this.regionClickListener = listener;
    }

    /**
     * Passes raw screen coordinates to the map listener, ignores its boolean result and returns
     * false in every case.
     */
    @Override
    protected boolean onClickWithoutConvert(int x, int y) {
        if (mapClickListener != null)
            mapClickListener.onClick(x, y);

        return false;
    }


    /**
     * Converts the tap to a geographic point, collects every labeled region that contains it, and
     * calls the listener only when at least one region matches.
     */
    @Override
    protected void onClick(int x, int y) {
        if (regionClickListener == null)
            return;

        List<LocationRegion> regionsToLabel = this.labeledRegions;
        List<LocationRegion> touchingRegions = new ArrayList<>();
        if (regionsToLabel == null) {
            return;
        }

        // The projection maps pixels to latitude and longitude; isInRegion takes longitude first,
        // the order used when the vertices were built in loadRegions.
        GeoPoint geoPoint = getProjection().fromPixels(x, y);
        for (LocationRegion region : regionsToLabel) {
            if (true == region.isInRegion(geoPoint.longitude,geoPoint.latitude)) {
                touchingRegions.add(region);
            }
        }

        if (touchingRegions.size() > 0) {
            // The list is newly built for each tap, so sorting it and handing it to the listener
            // leaves labeledRegions unchanged.
            Collections.sort(touchingRegions, new LocationRegion.RegionByAreaComparator());
            regionClickListener.onClick(touchingRegions);
        }
    }


    /**
     * Lets the superclass handle the press first, then does the same hit test as onClick but
     * against zoneRegions with a level-based sort.
     */
    @Override
    protected void onLongClick(int x, int y) {
        super.onLongClick(x, y);
        if (regionLongClickListener == null)
            return;

        List<LocationRegion> regionsToLabel = this.zoneRegions;
        List<LocationRegion> touchingRegions = new ArrayList<>();
        if (regionsToLabel ==null){
            return;
        }

        GeoPoint geoPoint = getProjection().fromPixels(x, y);
        for (LocationRegion region: regionsToLabel) {
            if ( true == region.isInRegion(geoPoint.longitude,geoPoint.latitude)) {
                touchingRegions.add(region);
            }
        }

        if (touchingRegions.size() > 0) {
            Collections.sort(touchingRegions, new LocationRegion.RegionByLevelComparator());
            regionLongClickListener.onLongClick(touchingRegions);
        }
    }

    /**
     * Writes a rendertheme root holding one render element for each Style in renderList, in list
     * order; each paint's group of attributes is written only when that paint is non-null. An
     * empty renderList gives just the root element.
     */
    String toRenderThemeXml() throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "rendertheme");
        xmlSerializer.text("\r\n");
        if (renderList.size() == 0) {
        } else {
            for ( MapShape.Style render : renderList ) {
                MapShape.Style baseNode = render;
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "render");
                {
                    /* Store all props in this node */
                    xmlSerializer.attribute("", "name", baseNode.label);
                    // minWidth and maxWidth are written as level and max-level.
                    xmlSerializer.attribute("", "level", Double.toString(baseNode.minWidth));
                    xmlSerializer.attribute("", "max-level", Double.toString(baseNode.maxWidth));
                    if (baseNode.strokePaint != null) {
                        // strokePaint supplies the fill and fill-alpha attributes, and fillPaint
                        // further down supplies the stroke attributes.
                        xmlSerializer.attribute("", "fill", "#"+String.format("",baseNode.strokePaint.getColor()));
                        // Alpha 0–255 is scaled to one decimal place: alpha 128 gives 1280 / 255 ≈
                        // 5.02, which rounds to 5 and becomes "0.5".
                        xmlSerializer.attribute("", "fill-alpha", Float.toString(Float.valueOf(Math.round(baseNode.strokePaint.getAlpha()  * 10 / 255.0f) / 10.0f)));
                    }

                    if (baseNode.fillPaint != null) {
                        xmlSerializer.attribute("", "stroke", "#" + String.format("",baseNode.fillPaint.getColor()));
                        xmlSerializer.attribute("", "stroke-alpha", Float.toString(Float.valueOf(Math.round(baseNode.fillPaint.getAlpha()  * 10 / 255.0f) / 10.0f)));
                        // Pixel width is divided by ScreenDensity.density and truncated: a width
                        // of 6.0 at density 3.0 becomes 2, written as "2.0".
                        xmlSerializer.attribute("", "stroke-width", Double.toString((int)(baseNode.fillPaint.getStrokeWidth() / ScreenDensity.density)));
                    }
                    if (baseNode.textPaint!=null){
                        xmlSerializer.attribute("", "text-fill", "#" + String.format("", baseNode.textPaint.getColor()));
                        // minHeight and maxHeight are written as text-level and text-max-level.
                        xmlSerializer.attribute("", "text-level", Double.toString(baseNode.minHeight));
                        xmlSerializer.attribute("", "text-max-level", Double.toString(baseNode.maxHeight));
                    }
                    if (baseNode.backgroundPaint!=null){
                        xmlSerializer.attribute("", "text-stroke", "#" + String.format("", baseNode.backgroundPaint.getColor()));
                        xmlSerializer.attribute("", "text-stroke-width", Double.toString((int)(baseNode.backgroundPaint.getStrokeWidth() / ScreenDensity.density)));
                        // Text size has 0.5 subtracted, is divided by the display density and is
                        // rounded: 42.5 at density 3 gives 14, written as "14.0". This uses the
                        // context's display density rather than ScreenDensity.density.
                        xmlSerializer.attribute("", "text-size", Double.toString(Math.round((baseNode.backgroundPaint.getTextSize() - 0.5f) / getContext().getResources().getDisplayMetrics().density)));
                    }
                }
                xmlSerializer.endTag("", "render");
                xmlSerializer.text("\r\n");
            }
        }
        xmlSerializer.endTag("", "rendertheme");
        xmlSerializer.text("\r\n");
        xmlSerializer.endDocument();

        return writer.toString();
    }

    /**
     * Redraws the map items first and then the whole map, so the new items show in that frame.
     */
    void redrawMap(){
        redrawMapItems();
        redraw();
    }

    /**
     *  方法名：toOsmXml
     *  功能：   将内存区域对象转换成XML文本。
     *         和toDetailedXml的区别在于标签，并跳过没有label的区域。
     * @return String
     */
    String toOsmXml() throws IOException {
        // Vertex nodes get negative ids counted across all exported regions, and the way loop
        // recounts refs in the same order. With two regions of 3 and 4 vertices, nodes are -1..-7,
        // way -1 refers to -1..-3 and way -2 to -4..-7.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "");
        {
            xmlSerializer.attribute("", "version", "0.6");
            xmlSerializer.attribute("", "upload", "true");
            xmlSerializer.attribute("", "generator", "JOSM");
        }
        xmlSerializer.text("\r\n");
        // With no zone regions only the root element is written.
        if (zoneRegions.size() == 0) {
        } else {
            int nodeID = 1;
            for ( LocationRegion node : zoneRegions ) {
                LocationRegion baseNode = node;
                // Regions with an empty label are skipped; the way loop below skips the same
                // regions, which keeps refID in step with nodeID.
                if (baseNode.label.length() == 0) {
                    continue;
                }
                for ( SAILS.GeoNode geoNode : baseNode.mBoundaryVertexList ) {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "node");
                    {
                        /* Store all props in this node */
                        xmlSerializer.attribute("", "", "-" + Integer.toString(nodeID));
                        xmlSerializer.attribute("", "lat", Double.toString(geoNode.latitude));
                        xmlSerializer.attribute("", "lon", Double.toString(geoNode.longitude));
                    }
                    xmlSerializer.endTag("", "node");
                    xmlSerializer.text("\r\n");
                    nodeID++;
                }
            }

            // refID is advanced exactly as nodeID was, so each ref points at the matching vertex
            // node written above.
            int wayID = 1;
            int refID = 1;
            for ( LocationRegion lstNode : zoneRegions) {
                LocationRegion baseNode = lstNode;
                if (baseNode.label.length() == 0) {
                    continue;
                }
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "way");
                {
                    /* Store all props in this node */
                    xmlSerializer.attribute("", "", "-" + Integer.toString(wayID));
                }
                xmlSerializer.text("\r\n\t");
                for (SAILS.GeoNode node : baseNode.mBoundaryVertexList) {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "");
                    {
                        xmlSerializer.attribute("", "ref", "-" + Integer.toString(refID));
                    }
                    xmlSerializer.endTag("", "");
                    xmlSerializer.text("\r\n\t");
                    refID++;
                }

                // A label tag is written for every exported way; the other tags depend on the
                // checks that follow, and the level tag closes the way.
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "", "label");
                xmlSerializer.attribute("", "", baseNode.label);
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t\t");

                // errordistance is written only for regions labelled "#ZONE"; these are regions
                // from shapes titled "#ZONE", since loadRegions takes the label from getTitle.
                if (baseNode.label.equals("#ZONE")){
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "errordistance");
                    xmlSerializer.attribute("", "", Double.toString(baseNode.fusionCoefficient));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (baseNode.type != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "type");
                    xmlSerializer.attribute("", "", baseNode.type);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (baseNode.chinese_t != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "chinese_t");
                    xmlSerializer.attribute("", "", baseNode.chinese_t);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (baseNode.chinese_s != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "chinese_s");
                    xmlSerializer.attribute("", "", baseNode.chinese_s);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (baseNode.english != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "english");
                    xmlSerializer.attribute("", "", baseNode.english);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (baseNode.japanese != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "japanese");
                    xmlSerializer.attribute("", "", baseNode.japanese);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "", "level");
                // This level value came from the shape's flags field in loadRegions.
                xmlSerializer.attribute("", "", Integer.toString(baseNode.level));
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t");

                xmlSerializer.endTag("", "way");
                xmlSerializer.text("\r\n");
                wayID++;
            }
        }
        xmlSerializer.endTag("", "");
        xmlSerializer.text("\r\n");
        xmlSerializer.endDocument();

        return writer.toString();
    }

    /**
     *  方法名：toDetailedXml
     *  功能：   将内存区域对象转换成XML文本。
     *         和toOsmXml的区别在于标签。 details 下会写一些关于构面的特定属性
     * @return String
     */
    String toDetailedXml() throws IOException {
        // Uses the same negative-id numbering as toOsmXml but exports every zone region, including
        // those with empty labels, and adds subtype, url, uuid, self, goto and order tags.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "");
        {
            xmlSerializer.attribute("", "version", "0.6");
            xmlSerializer.attribute("", "upload", "true");
            xmlSerializer.attribute("", "generator", "JOSM");
        }
        xmlSerializer.text("\r\n");
        if (zoneRegions.size() == 0) {
        } else {
            int nodeID = 1;
            for (LocationRegion lstNode : zoneRegions) {
                // Both loops visit the same regions in the same order, which is what keeps the ref
                // counter aligned with the node counter.
                for (SAILS.GeoNode node : lstNode.mBoundaryVertexList) {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "node");
                    {
                        /* Store all props in this node */
                        xmlSerializer.attribute("", "", "-" + Integer.toString(nodeID));
                        xmlSerializer.attribute("", "lat", Double.toString(node.latitude));
                        xmlSerializer.attribute("", "lon", Double.toString(node.longitude));
                    }
                    xmlSerializer.endTag("", "node");
                    xmlSerializer.text("\r\n");
                    nodeID++;
                }
            }

            int wayID = 1;
            int refID = 1;
            for (LocationRegion lstNode : zoneRegions) {
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "way");
                {
                    /* Store all props in this node */
                    xmlSerializer.attribute("", "", "-" + Integer.toString(wayID));
                }
                xmlSerializer.text("\r\n\t");
                for (SAILS.GeoNode node : lstNode.mBoundaryVertexList) {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "");
                    {
                        xmlSerializer.attribute("", "ref", "-" + Integer.toString(refID));
                    }
                    xmlSerializer.endTag("", "");
                    xmlSerializer.text("\r\n\t");
                    refID++;
                }

                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "", "label");
                xmlSerializer.attribute("", "", lstNode.label);
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t\t");

                if (lstNode.label.equals("#ZONE")){
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "errordistance");
                    xmlSerializer.attribute("", "", Double.toString(lstNode.fusionCoefficient));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.type != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "type");
                    xmlSerializer.attribute("", "", lstNode.type);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.subtype != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "subtype");
                    xmlSerializer.attribute("", "", lstNode.subtype);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.chinese_t != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "chinese_t");
                    xmlSerializer.attribute("", "", lstNode.chinese_t);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.chinese_s != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "chinese_s");
                    xmlSerializer.attribute("", "", lstNode.chinese_s);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.english != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "english");
                    xmlSerializer.attribute("", "", lstNode.english);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.japanese != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "japanese");
                    xmlSerializer.attribute("", "", lstNode.japanese);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.url != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "url");
                    xmlSerializer.attribute("", "", lstNode.url);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if (lstNode.uuid != null) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "uuid");
                    xmlSerializer.attribute("", "", lstNode.uuid);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                // Skips the tag when self still holds the Integer.MAX_VALUE sentinel that
                // loadRegions leaves for an unset minZoom.
                if (lstNode.self != Integer.MAX_VALUE) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "self");
                    xmlSerializer.attribute("", "", Integer.toString(lstNode.self));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                // Joins the indices with commas: [3, 7, 9] becomes "3,7,9"; the counter breaks out
                // before a comma would follow the last value.
                if (!lstNode.goToList.isEmpty()) {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "", "goto");
                    String optr = "";
                    int i = 0;
                    for ( Integer v : lstNode.goToList) {
                        optr += Integer.toString(v);
                        i += 1;
                        if ( i == lstNode.goToList.size()) {
                            break;
                        }
                        optr += ",";
                    }
                    xmlSerializer.attribute("", "", optr);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                // order came from the shape's level and level from its flags, so the two tags can
                // differ.
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "", "order");
                xmlSerializer.attribute("", "", Integer.toString(lstNode.order));
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t");

                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "", "level");
                xmlSerializer.attribute("", "", Integer.toString(lstNode.level));
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t");

                xmlSerializer.endTag("", "way");
                xmlSerializer.text("\r\n");
                wayID++;
            }
        }
        xmlSerializer.endTag("", "");
        xmlSerializer.text("\r\n");
        xmlSerializer.endDocument();

        return writer.toString();
    }

    /**
     *  方法名：readXml
     *  功能：   根据XML文本来创建路径节点。
     * @param   inputStreamReader XML文本
     */
    void readXml(InputStreamReader inputStreamReader)
    {
        // XML and I/O errors are printed and swallowed, so callers cannot tell a failed read from
        // a good one; nodes holds whatever parseOsm built before the failure.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(inputStreamReader);

            // Moves past the XML declaration and any whitespace to the root start tag that
            // parseOsm expects.
            xmlPullParser.nextTag();

            parseOsm(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the superclass loads a map, regions are rebuilt so the hit lists and exports match the
     * new map.
     */
    @Override
    public void setMapAndRenderFile(int mapFileRes, int renderFileRes) {
        super.setMapAndRenderFile(mapFileRes, renderFileRes);
        loadRegions();
    }

    /**
     * Same reload as the resource overload, for a map given as a single file.
     */
    @Override
    public void setMapFile(File mapFile) {
        super.setMapFile(mapFile);
        loadRegions();
    }

    /**
     * Same reload again, for a map and render theme given as files.
     */
    @Override
    public void setMapAndRenderFile(File mapFile, File renderFile) {
        super.setMapAndRenderFile(mapFile, renderFile);
        loadRegions();
    }

    /**
     * Reads path.xml from a readable directory. It returns true whenever the file exists, even if
     * opening or parsing fails, and false when the directory is unreadable or has no such file. It
     * does not relink nodes to regions.
     */
    boolean loadFromDirectory(File f){
        if (f.isDirectory() && f.canRead()) {
            File xmlFile = new File(f, "path.xml");
            if (xmlFile.exists()) {
                try {
                    FileInputStream mReader = new FileInputStream(xmlFile);
                    readXml(new InputStreamReader(mReader));
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
                return true;
            }
        }

        return false;
    }

    /*
    Computes a zoomlevel that will place the LocationRegion fully within view
     */
    float computeZoomToFit(LocationRegion region) {
        // A null region gives zoom 0.
        if (region==null){
           return 0;
        }

        // Grows a bounding box over every boundary vertex, starting from a zero-size box at the
        // first vertex.
        BoundingBox geoPoint = null;
        for (SAILS.GeoNode geoNode :  region.mBoundaryVertexList) {
            // Update bounding box if it's null
            if (null==geoPoint) {
                geoPoint = new BoundingBox(geoNode.latitude,geoNode.longitude,geoNode.latitude,geoNode.longitude);
            } else {
                geoPoint = new BoundingBox(
                        Math.min(geoNode.latitude, geoPoint.minLatitude),
                        Math.min(geoNode.longitude,geoPoint.minLongitude),
                        Math.max(geoNode.latitude,geoPoint.maxLatitude),
                        Math.max(geoNode.longitude,geoPoint.maxLongitude)
                );
            }
        }

        // Yields -1 when no zoom level fits the region
        float i;
        // Tries zoom 22 down to 0 and keeps the first level whose view, centred on the region's
        // centre, strictly contains the region's box. A region that exactly touches an edge does
        // not fit at that level.
        for ( i = 22.0f; i >= 0; i=i-1.0f ) {
            BoundingBox mapBoundingBox = getMapViewPosition().getBoundingBox(region.getCenterLatitude(), region.getCenterLongitude(),i);
            if ((geoPoint.minLatitude>mapBoundingBox.minLatitude) && (geoPoint.maxLatitude<mapBoundingBox.maxLatitude)
                    &&(geoPoint.minLongitude>mapBoundingBox.minLongitude)&&(geoPoint.maxLongitude<mapBoundingBox.maxLongitude)) {
                break;
            }
        }

        return i;
    }

    /**
     * Adds each path node that lies inside a zone region to that region's pathNodes, creating the
     * list when it is null. A node inside overlapping regions joins each of them, and the cost is
     * regions × nodes. Nothing is cleared first, so calling this again on the same regions adds
     * the nodes again.
     */
    void linkNodesToRegions() {
        for (LocationRegion region : zoneRegions) {
            for (PathFinder.PixelNode pixelNode : nodes) {
                if (region.isInRegion(pixelNode.getX(), pixelNode.getY())) {
                    if ( region.pathNodes == null )
                        region.pathNodes = new ArrayList<PathFinder.PixelNode>();

                    region.pathNodes.add(pixelNode);
                }
            }
        }
    }

    /**
     * These three overrides only call the superclass.
     */
    @Override
    public void setAnimationToZoom(float targetZoom){
        super.setAnimationToZoom(targetZoom);
    }

    @Override
    public void setAnimationMoveMapTo(GeoPoint center) {
        super.setAnimationMoveMapTo(center);
    }

    @Override
    public void autoSetMapZoomAndView() {
        super.autoSetMapZoomAndView();
    }

    static char[] seedChars = new char[] {

    };

    static char[] decodedLabel = new char[] {
            (char) (80 + seedChars[0]),
            (char) (111 + seedChars[1]),
            (char) (119 + seedChars[2]),
            (char) (101 + seedChars[3]),
            (char) (114 + seedChars[4]),
            (char) (101 + seedChars[5]),
            (char) (100 + seedChars[6]),
            (char) (32 + seedChars[7]),
            (char) (98 + seedChars[8]),
            (char) (121 + seedChars[9]),
            (char) (32 + seedChars[10]),
            (char) (83 + seedChars[11]),
            (char) (65 + seedChars[12]),
            (char) (73 + seedChars[13]),
            (char) (76 + seedChars[14]),
            (char) (83 + seedChars[15]),
            (char) (84 + seedChars[16]),
            (char) (101 + seedChars[17]),
            (char) (99 + seedChars[18]),
            (char) (104 + seedChars[19])
    };
}
