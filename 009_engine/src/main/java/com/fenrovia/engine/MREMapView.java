/*
 * Extends the base map view with location regions built from the loaded map, a route graph read
 * from a path.xml file, and XML text exports of render styles and regions. Every map-loading
 * override calls the base loader first, then rebuilds locationRegionList from regionList and
 * attaches to each region the route nodes whose coordinates fall inside it. setRouteFile parses
 * path.xml: node elements become entries of dijkstraNodeList, and way elements link consecutive
 * nodes as neighbours and add one point list per way to pathDrawList. Region linking uses whatever
 * dijkstraNodeList holds when a map is set, so a route file loaded later is not linked until a map
 * is set again.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds three public lists that the loaders rebuild and that the exporters and lookups read,
 * alongside lists inherited from the base view.
 */
public class MREMapView extends MapView {
    /**
     * The first twenty entries feed lg one for one, and the remaining entries are never read here.
     */
    static char[] scramble = {0, 1, 5, 3, 1, 2, 9, 5, 12, 22, 3, 11, 2, 5, 6, 4, 5, 11, 2, 5, 6, 4, 5, 11, 2, 5, 6, 4, 5};
    /**
     * Each entry is the scramble entry at the same index plus its own fixed offset, so changing
     * scramble changes lg.
     */
    static char[] lg = {
            (char)(scramble[0] + 80),
            (char)(scramble[1] + 111),
            (char)(scramble[2] + 119),
            (char)(scramble[3] + 101),
            (char)(scramble[4] + 114),
            (char)(scramble[5] + 101),
            (char)(scramble[6] + 100),
            (char)(scramble[7] + 32),
            (char)(scramble[8] + 98),
            (char)(scramble[9] + 121),
            (char)(scramble[10] + 32),
            (char)(scramble[11] + 83),
            (char)(scramble[12] + 65),
            (char)(scramble[13] + 73),
            (char)(scramble[14] + 76),
            (char)(scramble[15] + 83),
            (char)(scramble[16] + 84),
            (char)(scramble[17] + 101),
            (char)(scramble[18] + 99),
            (char)(scramble[19] + 104)
    };
    /**
     * Route nodes from the last parsed path.xml, in file order, with ids exactly as written in the
     * file. A lookup by id scans this list, and region linking reads it.
     */
    public ArrayList<DijkstraAlgorithm.DijkstraNode> dijkstraNodeList = new ArrayList<DijkstraAlgorithm.DijkstraNode>();
    /**
     * Rebuilt as a new list on every map load, so references kept from an earlier load keep
     * pointing at the old regions.
     */
    public ArrayList<LocationRegion> locationRegionList  = new ArrayList<LocationRegion>();
    /**
     * Holds one list of points per way in the route file. It is cleared, not replaced, on each
     * import, so outside references to it stay valid.
     */
    public List<List<GeoPoint>> pathDrawList;


    /**
     * Only pathDrawList is created here; the other two lists come from their field initialisers.
     */
    public MREMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        pathDrawList = new ArrayList<List<GeoPoint>>();
    }


    /**
     * Builds a rendertheme XML document from renderList and returns it as a string; no file is
     * touched. Each render's optional attribute groups are written only when that part of the
     * style is set.
     */
    public String writeRenderListToFile() throws Exception{
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        // The serializer adds no layout of its own here, so the line breaks and tabs are written
        // as text nodes to make the output readable line by line.
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "rendertheme");
        xmlSerializer.text("\r\n");
        // With an empty renderList the result is just an empty rendertheme element.
        if( renderList.size() != 0) {
            for(Region.Render render : renderList)
            {
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "render");
                xmlSerializer.attribute("", "name", render.name);
                xmlSerializer.attribute("", "level", Integer.toString(render.levelShow));
                if(render.fill != null) {
                    // %06X pads to at least six hex digits but never truncates, so any bits set
                    // above the low 24 show up as extra leading digits.
                    xmlSerializer.attribute("", "fill", "#" + String.format("%06X", render.fill.getColor()));
                    // Rounds alpha to one decimal in the range 0 to 1. For example, an alpha of
                    // 128 gives 1280 / 255 = 5.02, which rounds to 5 and is written as 0.5.
                    Float alpha = (float)Math.round(render.fill.getAlpha() * 10 / 255f) / 10;
                    xmlSerializer.attribute("", "fill-alpha", Float.toString(alpha));
                }
                if(render.stroke != null) {
                    xmlSerializer.attribute("", "stroke", "#" + String.format("%06X", render.stroke.getColor()));
                    Float alpha = (float)Math.round(render.stroke.getAlpha() * 10 / 255f) / 10;
                    xmlSerializer.attribute("", "stroke-alpha", Float.toString(alpha));
                    // Divides the width by the density and truncates, so a 6.0 width at density 3
                    // is written as 2, and 7.9 at density 3 is also written as 2.
                    xmlSerializer.attribute("", "stroke-width", Integer.toString((int)(render.stroke.getStrokeWidth() / ScreenDensity.density)));
                }
                if(render.textFill != null) {
                    xmlSerializer.attribute("", "text-fill", "#" + String.format("%06X", render.textFill.getColor()));
                    xmlSerializer.attribute("", "text-level", Integer.toString(render.textLevelShow));
                }
                // A value of 0 is treated as unset, so a colour whose int is exactly 0 is never
                // written.
                if(render.fill3D != 0) {
                    xmlSerializer.attribute("", "fill3D", "#" + String.format("%06X", render.fill3D));
                }
                if(render.textStroke != null) {
                    xmlSerializer.attribute("", "text-stroke", "#" + String.format("%06X", render.textStroke.getColor()));
                    xmlSerializer.attribute("", "text-stroke-width", Integer.toString((int)(render.textStroke.getStrokeWidth() / ScreenDensity.density )));
                    // Text size is scaled by the display metrics density rather than the
                    // ScreenDensity value used for the widths above.
                    float origin_size = render.textStroke.getTextSize();
                    float scale = getContext().getResources().getDisplayMetrics().density;
                    // Subtracts half a unit before dividing and rounding. For example, 42.5 at
                    // density 3 gives 42 / 3 = 14, which is written as 14.
                    origin_size = Math.round((origin_size  - 0.5f) / scale);
                    xmlSerializer.attribute("", "text-size", Integer.toString((int)origin_size));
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
     * Runs redrawMapItems and then redraw, in that order, after render styles change.
     */
    public void renderChanged() {
        redrawMapItems();
        redraw();
    }


    /**
     * Returns an OSM-style XML string in two passes. The first writes every boundary vertex as a
     * node, and the second writes one way per region that refers to those nodes and carries its
     * tags. Regions whose label is empty or contains any of the three listed substrings are left
     * out of both passes. Unlike writeRegionListToFile, it writes no japanese or url tags.
     */
    public String writeRegionListWithLabelToFile() throws Exception{
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "osm");
        xmlSerializer.attribute("", "version", "0.6");
        xmlSerializer.attribute("", "upload", "true");
        xmlSerializer.attribute("", "generator", "JOSM");

        // write node list
        xmlSerializer.text("\r\n");
        if( locationRegionList.size() != 0) {
            // Node ids are negative and numbered in sequence across all written regions, not
            // restarted for each region.
            int id = 1;
            for(LocationRegion region : locationRegionList)
            {
                // This filter must stay identical to the one in the way pass; otherwise the nd
                // refs would point at the wrong nodes.
                if(region.label.length() == 0 || region.label.contains("墙") || region.label.contains("门") || region.label.contains("外框"))
                    continue;
                for(SAILS.GeoNode gp : region.mBoundaryVertexList)
                {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "node");
                    xmlSerializer.attribute("", "id", "-" + id);
                    xmlSerializer.attribute("", "lat", Double.toString(gp.latitude));
                    xmlSerializer.attribute("", "lon", Double.toString(gp.longitude));
                    xmlSerializer.endTag("", "node");
                    xmlSerializer.text("\r\n");
                    id++;
                }
            }

            // write way & tags
            int index = 1;
            // The id is reset and advanced in the same order as in the node pass, so each nd ref
            // matches its node. For example, if region A has 4 vertices it uses -1 to -4, and the
            // next written region starts at -5.
            id = 1;
            for(LocationRegion region : locationRegionList)
            {
                if(region.label.length() == 0 || region.label.contains("墙") || region.label.contains("门") || region.label.contains("外框"))
                    continue;
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "way");
                // Way ids use their own counter, which counts only the regions that get written.
                xmlSerializer.attribute("", "id", "-" + index);
                xmlSerializer.text("\r\n\t");
                for(SAILS.GeoNode gp : region.mBoundaryVertexList)
                {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "nd");
                    xmlSerializer.attribute("", "ref", "-" + id);
                    xmlSerializer.endTag("", "nd");
                    xmlSerializer.text("\r\n\t");
                    id++;
                }
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "k", "label");
                xmlSerializer.attribute("", "v", region.label);
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t\t");
                // The errordistance tag is written only for regions labelled exactly "#ZONE".
                if("#ZONE".equals(region.label))
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "errordistance");
                    xmlSerializer.attribute("", "v", Double.toString(region.fusionCoefficient));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.type != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "type");
                    xmlSerializer.attribute("", "v", region.type);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.subtype != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "subtype");
                    xmlSerializer.attribute("", "v", region.subtype);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.chinese_t != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "chinese_t");
                    xmlSerializer.attribute("", "v", region.chinese_t);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.chinese_s != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "chinese_s");
                    xmlSerializer.attribute("", "v", region.chinese_s);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.english != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "english");
                    xmlSerializer.attribute("", "v", region.english);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.uuid != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "uuid");
                    xmlSerializer.attribute("", "v", region.uuid);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                // Integer.MAX_VALUE marks self as unset, and the tag is then omitted.
                if(region.self != Integer.MAX_VALUE)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "self");
                    xmlSerializer.attribute("", "v", Integer.toString(region.self));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(!region.goToList.isEmpty())
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "goto");
                    // Joins the list with commas and no trailing comma: tmp counts the entries,
                    // and the loop breaks after the last one. For example, [3, 7, 9] becomes
                    // "3,7,9".
                    String g = "";
                    int tmp = 0;
                    for (Integer tg : region.goToList) {
                        g = g + Integer.toString(tg);
                        tmp++;
                        if(tmp == region.goToList.size())
                            break;
                        g = g + ",";
                    }
                    xmlSerializer.attribute("", "v", g);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                // The level tag is always written and always comes last, after every optional tag.
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "k", "level");
                xmlSerializer.attribute("", "v", Integer.toString(region.level));
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t");
                xmlSerializer.endTag("", "way");
                xmlSerializer.text("\r\n");
                index++;
            }

        }

        xmlSerializer.endTag("", "osm");
        xmlSerializer.text("\r\n");
        xmlSerializer.endDocument();

        return writer.toString();
    }


    /**
     * Same two-pass node and way layout as writeRegionListWithLabelToFile, but it writes every
     * region with no label filter and adds japanese and url tags when they are set.
     */
    public String writeRegionListToFile() throws Exception{
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.text("\r\n");
        xmlSerializer.startTag("", "osm");
        xmlSerializer.attribute("", "version", "0.6");
        xmlSerializer.attribute("", "upload", "true");
        xmlSerializer.attribute("", "generator", "JOSM");

        // write node list
        xmlSerializer.text("\r\n");
        if( locationRegionList.size() != 0) {
            int id = 1;
            for(LocationRegion region : locationRegionList)
            {
                for(SAILS.GeoNode gp : region.mBoundaryVertexList)
                {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "node");
                    xmlSerializer.attribute("", "id", "-" + id);
                    xmlSerializer.attribute("", "lat", Double.toString(gp.latitude));
                    xmlSerializer.attribute("", "lon", Double.toString(gp.longitude));
                    xmlSerializer.endTag("", "node");
                    xmlSerializer.text("\r\n");
                    id++;
                }
            }

            // write way & tags
            int index = 1;
            // As in the filtered writer, restarting at 1 and counting in the same vertex order
            // keeps each nd ref aligned with the node written in the first pass.
            id = 1;
            for(LocationRegion region : locationRegionList)
            {
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "way");
                xmlSerializer.attribute("", "id", "-" + index);
                xmlSerializer.text("\r\n\t");
                for(SAILS.GeoNode gp : region.mBoundaryVertexList)
                {
                    xmlSerializer.text("\t");
                    xmlSerializer.startTag("", "nd");
                    xmlSerializer.attribute("", "ref", "-" + id);
                    xmlSerializer.endTag("", "nd");
                    xmlSerializer.text("\r\n\t");
                    id++;
                }
                xmlSerializer.text("\t");
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "k", "label");
                xmlSerializer.attribute("", "v", region.label);
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t\t");
                if("#ZONE".equals(region.label))
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "errordistance");
                    xmlSerializer.attribute("", "v", Double.toString(region.fusionCoefficient));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.type != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "type");
                    xmlSerializer.attribute("", "v", region.type);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.subtype != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "subtype");
                    xmlSerializer.attribute("", "v", region.subtype);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.chinese_t != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "chinese_t");
                    xmlSerializer.attribute("", "v", region.chinese_t);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.chinese_s != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "chinese_s");
                    xmlSerializer.attribute("", "v", region.chinese_s);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.english != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "english");
                    xmlSerializer.attribute("", "v", region.english);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.japanese != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "japanese");
                    xmlSerializer.attribute("", "v", region.japanese);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.url != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "url");
                    xmlSerializer.attribute("", "v", region.url);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }

                if(region.uuid != null)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "uuid");
                    xmlSerializer.attribute("", "v", region.uuid);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(region.self != Integer.MAX_VALUE)
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "self");
                    xmlSerializer.attribute("", "v", Integer.toString(region.self));
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                if(!region.goToList.isEmpty())
                {
                    xmlSerializer.startTag("", "tag");
                    xmlSerializer.attribute("", "k", "goto");
                    String g = "";
                    int tmp = 0;
                    for (Integer tg : region.goToList) {
                        g = g + Integer.toString(tg);
                        tmp++;
                        if(tmp == region.goToList.size())
                            break;
                        g = g + ",";
                    }
                    xmlSerializer.attribute("", "v", g);
                    xmlSerializer.endTag("", "tag");
                    xmlSerializer.text("\r\n\t\t");
                }
                xmlSerializer.startTag("", "tag");
                xmlSerializer.attribute("", "k", "level");
                xmlSerializer.attribute("", "v", Integer.toString(region.level));
                xmlSerializer.endTag("", "tag");
                xmlSerializer.text("\r\n\t");
                xmlSerializer.endTag("", "way");
                xmlSerializer.text("\r\n");
                index++;
            }

        }

        xmlSerializer.endTag("", "osm");
        xmlSerializer.text("\r\n");
        xmlSerializer.endDocument();

        return writer.toString();
    }


    /**
     * Returns the first node whose id matches, or null if none does or the list is null. Each call
     * is a linear scan, so a way with k refs costs k passes over the node list.
     */
    private DijkstraAlgorithm.DijkstraNode getDijkstraNodeById(int id) {
        DijkstraAlgorithm.DijkstraNode nNodeSave = null;
        if (dijkstraNodeList == null)
            return null;
        for (DijkstraAlgorithm.DijkstraNode nN : dijkstraNodeList) {
            if (nN.id == id) {
                nNodeSave = nN;
                break;
            }
        }
        return nNodeSave;
    }



    /**
     * Expects the parser to be on the osm start tag. It first replaces the inherited nodeList and
     * dijkstraNodeList with new empty lists and clears pathDrawList, so earlier route data is gone
     * even if parsing later fails. Ways resolve their refs against nodes already read, so nodes
     * must appear before the ways that use them.
     */
    private void readOSMFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        nodeList = new ArrayList<>();
        dijkstraNodeList = new ArrayList<DijkstraAlgorithm.DijkstraNode>();
        pathDrawList.clear();

        String ns = "";
        parser.require(XmlPullParser.START_TAG, ns, "osm");
        // Each child element is consumed completely by its handler or by skip, so the first
        // END_TAG reached at this level is the closing osm tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("node".equals(name)) {
                DijkstraAlgorithm.DijkstraNode dn = readDijkstraNode(parser);
                dijkstraNodeList.add(dn);
            }
            else if ("way".equals(name)) {
                readWayForDijkstraNode(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads one node element. A missing attribute keeps its default: 0 for the numbers and an
     * empty panorama. A malformed number throws NumberFormatException, which importPathFromXML
     * does not catch.
     */
    private DijkstraAlgorithm.DijkstraNode readDijkstraNode(XmlPullParser parser) throws XmlPullParserException, IOException{
        int id = 0;
        double longitude = 0, latitude = 0, angle = 0;
        String panorama = "";

        for(int i = 0; i < parser.getAttributeCount(); i ++) {
            if ("id".equals(parser.getAttributeName(i))) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if ("lon".equals(parser.getAttributeName(i))) {
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            } else if ("lat".equals(parser.getAttributeName(i))) {
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            }
            else if ("angle".equals(parser.getAttributeName(i))) {
                angle = Double.parseDouble(parser.getAttributeValue(i));
            }
            else if ("panorama".equals(parser.getAttributeName(i))) {
                panorama = parser.getAttributeValue(i);
            }

        }

        // Consumes any child elements so that the parser stops on the node's own end tag, as the
        // caller's loop requires.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            skip(parser);
        }
        // The constructor takes longitude before latitude.
        DijkstraAlgorithm.DijkstraNode nNode = new DijkstraAlgorithm.DijkstraNode(id, longitude, latitude);
        nNode.angle = angle;
        nNode.panorama = panorama;

        return nNode;
    }



    /**
     * Parse errors are printed and swallowed, so the caller cannot tell a failed parse from a good
     * one. After a failure the lists hold only what was read before the error.
     */
    void importPathFromXML(InputStreamReader isr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            // Moves to the first start tag, past the XML declaration and any whitespace, so
            // readOSMFeed's require check sees the root element.
            parser.nextTag();
            readOSMFeed(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }




    /**
     * This and the three overrides that follow each let the base class load the map first and then
     * rebuild the location regions from the freshly loaded regionList.
     */
    @Override
    public void setMapAndRenderFile(int resouceMapXml, int resouceRenderXml) {
        super.setMapAndRenderFile(resouceMapXml, resouceRenderXml);
        createLocationRegions();
    }

    @Override
    public void setMapFile(File mapFile) {
        super.setMapFile(mapFile);
        createLocationRegions();
    }

    @Override
    public void setMapAndRenderFile(File mapFile, File renderFile) {
       super.setMapAndRenderFile(mapFile, renderFile);
       createLocationRegions();
    }

    @Override
    public void setMapAndRenderFileWithoutRedraw(File mapFile, File renderFile) {
        super.setMapAndRenderFileWithoutRedraw(mapFile, renderFile);
        createLocationRegions();
    }

    /**
     * Takes a directory rather than a file. It returns false if the directory is not readable or
     * has no path.xml. Otherwise it parses that file with UTF-8 decoding.
     */
    public boolean setRouteFile(File pathFile) {
        if(pathFile.isDirectory() && pathFile.canRead()) {
            File pathXMLFile = new File(pathFile, "path.xml");
            if (!pathXMLFile.exists())
                return false;
            try {
                FileInputStream fis = new FileInputStream(pathXMLFile);
                final InputStreamReader isr;
                isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                importPathFromXML(isr);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else
            return false;

        // Reaching here means path.xml existed. True is returned even if opening it failed or
        // parsing stopped on an error.
        return true;
    }



    /**
     * Returns 0 for a null region. Otherwise it computes the region's vertex bounds and returns
     * the highest whole zoom, starting from 22, at which a view centred on the region contains
     * those bounds.
     */
    public float getBestLocationRegionZoom(LocationRegion lr) {
        if((lr) == null)
            return 0.0f;

        BoundingBox bbox = null;
        // Grows the box one vertex at a time, starting from a zero-size box at the first vertex.
        for (SAILS.GeoNode gn :
                lr.mBoundaryVertexList) {
            if (bbox == null)
                bbox = new BoundingBox(gn.latitude, gn.longitude, gn.latitude, gn.longitude);
            else {
                double minLatitude, maxLatitude, minLongitude, maxLongitude;
                minLatitude = bbox.minLatitude;
                maxLatitude = bbox.maxLatitude;
                minLongitude = bbox.minLongitude;
                maxLongitude = bbox.maxLongitude;

                if (gn.latitude < bbox.minLatitude) {
                    minLatitude = gn.latitude;
                }
                if (gn.latitude > bbox.maxLatitude) {
                    maxLatitude = gn.latitude;
                }
                if (gn.longitude < bbox.minLongitude) {
                    minLongitude = gn.longitude;
                }
                if (gn.longitude > bbox.maxLongitude) {
                    maxLongitude = gn.longitude;
                }
                // The constructor order is min latitude, min longitude, max latitude, max
                // longitude, the same as in the zero-size box above.
                bbox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
            }
        }

        // step down from the closest zoom until the region fits inside the view
        float zoom = 22.0f;
        // The containment test uses strict inequalities, so touching an edge does not count as
        // fitting. If the region fits at no zoom down to 0, the loop exits with zoom at -1, and
        // -1.0 is returned.
        for (; zoom >= 0f; zoom -= 1.0f) {
            // The view box is centred on the region's own centre, not on the vertex box's centre.
            BoundingBox bb = getMapViewPosition().getBoundingBox(lr.getCenterLatitude(), lr.getCenterLongitude(), zoom);

            if(bbox.minLatitude > bb.minLatitude && bbox.maxLatitude < bb.maxLatitude &&
                    bbox.minLongitude > bb.minLongitude && bbox.maxLongitude < bb.maxLongitude)
                break;

        }

        return zoom;
    }

    /**
     * Builds a new LocationRegion for each Region except "#ZONE" regions with navi off. Geometry
     * and attributes are copied, then route nodes are attached. An empty regionList leaves the new
     * list empty and skips the linking step.
     */
    private void createLocationRegions() {
        locationRegionList  = new ArrayList<LocationRegion>();

        if(regionList.size() != 0) {
            for(Region region : regionList) {
                if(region.navi == false && "#ZONE".equals(region.label)) {
                    continue;
                }
                LocationRegion locationRegion = new LocationRegion();

                for (GeoPoint gp :
                        region.getVertexList()) {
                    // GeoNode is built longitude first, the reverse of GeoPoint's latitude-first
                    // order.
                    SAILS.GeoNode gn = new SAILS.GeoNode(gp.longitude, gp.latitude);
                    locationRegion.mBoundaryVertexList.add(gn);
                }
                // Passes the same list object that was just filled, not a copy made here.
                locationRegion.setVertexList(locationRegion.mBoundaryVertexList);


                // The optional fields below are copied only when set, so unset ones keep the
                // LocationRegion defaults; an id of 0 and a self of Integer.MAX_VALUE count as
                // unset.
                if(region.url != null)
                    locationRegion.url = region.url;
                if(region.title != null)
                    locationRegion.title = region.title;
                if(region.id != 0)
                    locationRegion.id = region.id;
                if(region.uuid != null)
                    locationRegion.uuid = region.uuid;
                if(region.chinese_t != null)
                    locationRegion.chinese_t = region.chinese_t;
                if(region.chinese_s != null)
                    locationRegion.chinese_s = region.chinese_s;
                if(region.english != null)
                    locationRegion.english = region.english;
                if(region.japanese != null)
                    locationRegion.japanese = region.japanese;
                if(region.type != null)
                    locationRegion.type = region.type;
                if(region.subtype != null)
                    locationRegion.subtype = region.subtype;
                if(region.self != Integer.MAX_VALUE)
                    locationRegion.self = region.self;
                // addAll appends to the new region's list rather than replacing it.
                if(!region.goToList.isEmpty())
                    locationRegion.goToList.addAll(region.goToList);
                if(region.lineColor != null)
                    locationRegion.lineColor = region.lineColor;
                if(region.fillExtrusionBase != null)
                    locationRegion.fillExtrusionBase = region.fillExtrusionBase;
                if(region.fillExtrusionHeight != null)
                    locationRegion.fillExtrusionHeight = region.fillExtrusionHeight;
                if(region.fill3dColor != null)
                    locationRegion.fill3dColor = region.fill3dColor;
                locationRegion.stack = region.stack;
                locationRegion.show3D = region.show3D;
                locationRegion.fusionCoefficient = region.fusionCoefficient;
                locationRegion.label = region.getLabel();
                locationRegion.level = region.level;
                // This assigns the Region's own vertexList reference, so both objects share that
                // list.
                locationRegion.vertexList = region.vertexList;
                locationRegion.render = region.render;
                locationRegion.showRegion = region.showRegion;
                locationRegion.showLabel = region.showLabel;
                locationRegion.navi = region.navi;
                locationRegion.gateway = region.gateway;
                locationRegion.isWall = region.isWall;
                locationRegion.isFrame = region.isFrame;
                locationRegion.icon_sails = region.icon_sails;

                locationRegionList.add(locationRegion);

            }

            // Runs after all regions exist, and uses dijkstraNodeList as it stands at this moment.
            pathAndRegionCorrelationLink();
        }
    }



    /**
     * Appends each route node that lies inside a region to that region's mPathNodeList, creating
     * the list when it is null. A node inside overlapping regions is added to each of them. The
     * cost is regions times nodes point-in-region tests.
     */
    void pathAndRegionCorrelationLink() {
        for (LocationRegion mlr :
                locationRegionList) {
            for (DijkstraAlgorithm.DijkstraNode dijkstraNode :
                    dijkstraNodeList) {
                if( mlr.isInRegion(dijkstraNode.getLongitude(), dijkstraNode.getLatitude()) ) {
                    if(mlr.mPathNodeList == null)
                        mlr.mPathNodeList = new ArrayList<DijkstraAlgorithm.DijkstraNode>();
                    mlr.mPathNodeList.add(dijkstraNode);
                }
            }
        }
    }

    /**
     * These three overrides only delegate to the base class and add no behaviour.
     */
    @Override
    public void setAnimationToZoom(float zoom) {
        super.setAnimationToZoom(zoom);
    }

    @Override
    public void setAnimationMoveMapTo(GeoPoint pt) {
        super.setAnimationMoveMapTo(pt);
    }

    @Override
    public void autoSetMapZoomAndView() {
        super.autoSetMapZoomAndView();
    }

    /**
     * Reads one way element. Consecutive resolved nd refs are linked as neighbours in both
     * directions, and their points are collected into one list. A ref with no matching node sets
     * destNode to null and breaks the chain: refs -1, -2, -9 (unknown), -3 link only -1 with -2.
     * Every way adds one list to pathDrawList, even an empty one.
     */
    private void readWayForDijkstraNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        DijkstraAlgorithm.DijkstraNode startNode= null ;
        DijkstraAlgorithm.DijkstraNode destNode = null;
        List<GeoPoint> geoPointList = new ArrayList<GeoPoint>();
        while (true) {
            // The first end tag seen here is the way's own, because each nd is closed by nextTag
            // and every other child is consumed by skip.
            if (parser.next() == XmlPullParser.END_TAG)
                break;
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if ("nd".equals(name)) {

                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if("ref".equals(parser.getAttributeName(i))){
                        int ref= Integer.parseInt(parser.getAttributeValue(i));
                        DijkstraAlgorithm.DijkstraNode dn1 = getDijkstraNodeById(ref);
                        if(dn1 != null) {
                            geoPointList.add(new GeoPoint(dn1.getLatitude(), dn1.getLongitude()));

                        }
                        // link consecutive nodes of the way in both directions
                        startNode = destNode;
                        destNode = dn1;
                        // The same pair appearing in another way is linked again, because
                        // neighbour lists accept duplicates.
                        if(startNode != null && destNode != null) {
                            startNode.mNeighborList.add(destNode);
                            destNode.mNeighborList.add(startNode);
                        }


                    }
                }
                // Assumes nd has no content: nextTag moves onto its end tag, which keeps the
                // next() call from reporting the end of the way too early.
                parser.nextTag();
            }
            else {
                skip(parser);
            }
        }
        // Added only after the whole way has been read.
        pathDrawList.add(geoPointList);
    }

}
