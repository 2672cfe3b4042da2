/*
 * Extends the map view with indoor navigation data. It reads a path.xml file in two layouts. The
 * older one becomes a graph of nodes linked through neighbour lists plus one polyline per way; the
 * newer one becomes node and segment lists. Results go to whichever listener was registered. In
 * the overridden map setters, the superclass region list is copied into LocationRegion objects,
 * and each graph node is attached to every region that contains it. Regions can be written back as
 * OSM-style XML, whole or filtered, and the superclass render styles as render-theme XML. Load the
 * path file before the map, because node assignment only runs when regions are rebuilt.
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

class MREMapView extends MapView
{
  /*package*/ ArrayList<DijkstraAlgorithm.DijkstraNode> nodes = new ArrayList<>();
  /*package*/ ArrayList<LocationRegion> regions = new ArrayList<>();

  /**
   * One polyline per way of the older layout, in file order. It is cleared at the start of each
   * readOsm and handed whole to the refresh listener.
   */
  public List<List<GeoPoint>> pathPoints = new ArrayList<>();

  /**
   * Receives the results of parsePathFile. Only refreshPathFile sets it, so loadPathFile reports
   * to whatever listener an earlier refresh left behind, or to none.
   */
  private OnRefreshPathListenter refreshListener;
  /**
   * Same role for the newer layout. loadNewPathFile sets it and parseNewPathFile reports through
   * it.
   */
  private OnNewRefreshPathListenter newRefreshListener;

  /**
   * Nodes of the newer layout. readNewOsm clears and refills the list in place, and getPathNodes
   * returns this same list, so callers see later reloads.
   */
  private List<PathNode> pathNodes = new ArrayList<>();
  /**
   * Segments of the newer layout, kept the same way as pathNodes: cleared and refilled in place,
   * and returned directly by getSegmentPaths.
   */
  private List<SegmentPath> segmentPaths = new ArrayList<>();

  // encoded text: each char is an offset plus a base value
  // @formatter:off
  static char[] offsets = new char[]{0, 1, 5, 3, 1, 2, 9, 5, 12, 22, 3, 11, 2, 5, 6, 4, 5, 11, 2, 5, 6, 4, 5, 11, 2, 5, 6, 4, 5};
  static char[] decoded = new char[]{
          (char)(offsets[0]+80),
          (char)(offsets[1]+111),
          (char)(offsets[2]+119),
          (char)(offsets[3]+101),
          (char)(offsets[4]+114),
          (char)(offsets[5]+101),
          (char)(offsets[6]+100),
          (char)(offsets[7]+32),
          (char)(offsets[8]+98),
          (char)(offsets[9]+121),
          (char)(offsets[10]+32),
          (char)(offsets[11]+83),
          (char)(offsets[12]+65),
          (char)(offsets[13]+73),
          (char)(offsets[14]+76),
          (char)(offsets[15]+83),
          (char)(offsets[16]+84),
          (char)(offsets[17]+101),
          (char)(offsets[18]+99),
          (char)(offsets[19]+104)
  };
  // @formatter:on

  public MREMapView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  /**
   * Linear search, so each way reference costs a scan of all nodes parsed so far. With duplicate
   * ids the first node in file order wins, and null comes back when nothing matches.
   */
  private DijkstraAlgorithm.DijkstraNode findNodeById(int nodeid){
    if(nodes == null) return null;

    for(DijkstraAlgorithm.DijkstraNode dijkstranode : nodes){
      if(dijkstranode.id == nodeid)
        return dijkstranode;
    }
    return null;
  }

  /**
   * Expects the parser on the root osm start tag and consumes children up to its end tag. Ways
   * resolve refs against nodes already parsed, so a way only links nodes that appear earlier in
   * the file; a node placed after a way is kept but not connected by it.
   */
  private void readOsm(XmlPullParser parser) throws XmlPullParserException, IOException
  {
    // Both lists are replaced rather than cleared, so a reload starts from empty lists instead of
    // appending to the previous graph.
    nodeList = new ArrayList<>();
    nodes = new ArrayList<>();

    pathPoints.clear();

    parser.require(XmlPullParser.START_TAG, "", "osm");

    // The loop stops at the first END_TAG at this depth. That is the osm end tag, because each
    // child handler leaves the parser on its own end tag.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      if ("node".equals(name)) {
        nodes.add(this.parseNode(parser));
      } else if ("way".equals(name)){
        this.parseWayNodes(parser);

      } else{
        skip(parser);
      }

    }
    // Success is reported only after the whole document is read. A parse error skips this call and
    // is reported by parsePathFile instead.
    if(refreshListener != null){
      refreshListener.onRefreshPathListSuccess(pathPoints);
    }
  }

  /**
   * Reads one node element's attributes; any missing one defaults to zero, or an empty panorama.
   * The id goes through Integer.parseInt, so a non-numeric or out-of-int-range id throws
   * NumberFormatException, which parsePathFile does not catch. Example: id 7, lat 25.03, lon
   * 121.56 gives node 7 with angle 0 and an empty panorama.
   */
  private DijkstraAlgorithm.DijkstraNode parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {

    double lon = 0;
    double lat = 0;
    double angle = 0;
    String panorama = "";
    int id = 0;

    for(int i = 0; i < parser.getAttributeCount(); i++){
      if("id".equals(parser.getAttributeName(i))){
        id = Integer.parseInt(parser.getAttributeValue(i));
      }else if("lon".equals(parser.getAttributeName(i))){
        lon = Double.parseDouble(parser.getAttributeValue(i));
      }else if("lat".equals(parser.getAttributeName(i))){
        lat = Double.parseDouble(parser.getAttributeValue(i));
      }else if("angle".equals(parser.getAttributeName(i))){
        angle = Double.parseDouble(parser.getAttributeValue(i));
      }else if("panorama".equals(parser.getAttributeName(i))){
        panorama = parser.getAttributeValue(i);
      }
    }
    // Children are skipped so the parser ends on this node's end tag, which readOsm's loop relies
    // on.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      skip(parser);
    }
    DijkstraAlgorithm.DijkstraNode dijkstraNode = new DijkstraAlgorithm.DijkstraNode(id, lon, lat);
    dijkstraNode.angle = angle;
    dijkstraNode.panorama = panorama;
    return dijkstraNode;
  }

  /**
   * 通过id查找自定义PathNode点
   */
  private PathNode findPathNode(long nodeid) {
    // Only nodes already read by readNewOsm can match, so a node must precede the ways that
    // reference it. With duplicate ids the first match is returned.
    if (pathNodes.isEmpty()){
      return null;
    }

    for (PathNode pathNode : pathNodes) {
      if (pathNode.getId() == nodeid) {
        return pathNode;
      }
    }
    return null;
  }

  /**
   * 读取Path.xml 新格式文件
   */
  private void readNewOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Clearing in place keeps the list objects handed out by the getters, so existing holders see
    // the new contents.
    pathNodes.clear();
    segmentPaths.clear();
    String name;
    parser.require(XmlPullParser.START_TAG, "", "osm");

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      name = parser.getName();
      Log.e("MREMapView", "readNewOSMFeed name =  "+name);
      if ("node".equals(name)) {
        pathNodes.add(this.parsePathNode(parser));
      }else if("way".equals(name)) {
        segmentPaths.add(this.parseWay(parser));
      }else{
        skip(parser);
      }
    }
    // The listener gets the live lists, not copies, so a later reload changes what it holds.
    if (newRefreshListener != null){
      newRefreshListener.onPathListSuccess(pathNodes, segmentPaths);
    }
  }

  /**
   * 解析并创建PathNode
   */
  private PathNode parsePathNode(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Defaults for missing attributes are id 0, action modify, visible true and zero coordinates.
    // visible uses Boolean.parseBoolean, so any value other than a case-insensitive true, such as
    // yes or 1, becomes false.
    double lon = 0;
    double lat = 0;
    boolean visible = true;
    long id = 0;
    String action = "modify";

    for (int i = 0; i < parser.getAttributeCount(); i++){
      if ("id".equals(parser.getAttributeName(i))) {
        id = Long.parseLong(parser.getAttributeValue(i));
      }else if ("action".equals(parser.getAttributeName(i))) {
        action = parser.getAttributeValue(i);
      }else if ("visible".equals(parser.getAttributeName(i))){
        visible = Boolean.parseBoolean(parser.getAttributeValue(i));
      }else if("lon".equals(parser.getAttributeName(i))){
        lon = Double.parseDouble(parser.getAttributeValue(i));
      }else if("lat".equals(parser.getAttributeName(i))){
        lat = Double.parseDouble(parser.getAttributeValue(i));
      }
    }

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      skip(parser);
    }

    Log.e("MREMapView", "readPathNode id =  "+id+", latitude ="+lat+", longitude ="+lon);
    // Latitude is passed before longitude here.
    return new PathNode(id,action, visible, lat, lon);
  }

  /**
   * Builds a SegmentPath from one way element. nd children feed both a raw id list and a list of
   * resolved PathNodes; tag children set single, vehicle_way and oneway. An unresolved ref stays
   * in the id list but is dropped from the resolved list, so the two lists can differ in length.
   * For refs 4, 9, 5 with no node 9, the ids are 4, 9, 5 and the resolved nodes are 4 and 5.
   */
  private SegmentPath parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<String> refList = new ArrayList<>();
    List<PathNode> pathNodeList = new ArrayList<>();
    SegmentPath segmentPath = new SegmentPath();

    for (int i = 0; i < parser.getAttributeCount(); i++){
      if ("id".equals(parser.getAttributeName(i))) {
        // Long.parseLong throws NumberFormatException on a non-numeric id, and nothing in this
        // class catches it.
        segmentPath.setId(Long.parseLong(parser.getAttributeValue(i)));
      }else if ("action".equals(parser.getAttributeName(i))) {
        segmentPath.setAction(parser.getAttributeValue(i));
      }else if ("visible".equals(parser.getAttributeName(i))){
        segmentPath.setVisible(Boolean.parseBoolean(parser.getAttributeValue(i)));
      }
    }

    String tagName;
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      tagName = parser.getName();

      if ("nd".equals(tagName)) {
        for (int i = 0; i < parser.getAttributeCount(); i++){
          if ("ref".equals(parser.getAttributeName(i))) {
            String refValue = parser.getAttributeValue(i);
            refList.add(refValue);
            // The ref is parsed twice, once for lookup and once for the new node; both parses give
            // the same id.
            PathNode pathNode = findPathNode(Long.parseLong(refValue));
            if (pathNode != null) {
              // The new PathNode is built from the id and coordinates alone, so action and
              // visibility from the node element are not passed here.
              pathNodeList.add(new PathNode(Long.parseLong(refValue), pathNode.getLat(), pathNode.getLon()));
            }
          }
        }
        // Both setters get the same growing lists on every nd, so the final values hold every ref
        // of the way.
        segmentPath.setmRefList(refList);
        segmentPath.setmPathNodeList(pathNodeList);
        // nd is expected to be empty. nextTag moves to its end tag, so the outer next() reaches
        // the following sibling instead of ending the way early.
        parser.nextTag();
      }else if ("tag".equals(tagName)) {
        // Tag elements are read by position: attribute 0 is taken as the key and attribute 1 as
        // the value, so the key must come first in the XML.
        if ("single".equalsIgnoreCase(parser.getAttributeValue(0)))
        {
          segmentPath.setSingle(parser.getAttributeValue(1));
        }

        if ("vehicle_way".equalsIgnoreCase(parser.getAttributeValue(0))){
          String vehicleWay = parser.getAttributeValue(1);
          try {
            // Boolean.parseBoolean gives true only for a case-insensitive true; every other value,
            // yes included, gives false.
            segmentPath.setVehicleWay(Boolean.parseBoolean(vehicleWay));
          }catch (Exception e){
            Log.e("parse vehicle_way error",e.toString());
          }
        }

        if ("oneway".equalsIgnoreCase(parser.getAttributeValue(0))){
          String tagValue = parser.getAttributeValue(1);
          try {
            segmentPath.setIsOneWay(tagValue);
          }catch (Exception e){
            Log.e(" parse one way error",e.toString());
          }
        }
        parser.nextTag();
      }else {
        skip(parser);
      }
    }

    Log.e("MREMapView", "readPathWay id =  "+segmentPath.getId());
    // Logs every raw ref of the way, resolved or not.
    for (int i = 0;i < refList.size();i++){
      Log.e("MREMapView", "readPathWay ref =  "+refList.get(i));
    }
    return segmentPath;
  }

  /**
   * Rebuilds regions from the superclass region list, one LocationRegion per region except zone
   * regions that are not expanded. Fields move under different names, for example link to url, url
   * to title and timestamp to id. Most optional fields are copied only when set, so LocationRegion
   * defaults remain otherwise. Node assignment runs only when the source list is non-empty, and it
   * uses whatever nodes the last path load produced.
   */
  private void buildRegions()
  {
    // A new list is assigned even when the source is empty, so regions from a previous map never
    // survive a reload.
    regions = new ArrayList<>();

    if(super.regionList.size()!=0)
    {
      for(Region r:super.regionList)
      {
        // A zone is kept only when its expanded flag is set. That same flag is copied into navi
        // below.
        if(!r.expanded && "#ZONE".equals(r.name))continue;

        LocationRegion lr = new LocationRegion();

        // build boundary vertex list
        for(GeoPoint gp:r.getPoints())
        {
          // GeoNode is constructed longitude first, the reverse of the GeoPoint constructor used
          // in parseWayNodes.
          SAILS.GeoNode gn = new SAILS.GeoNode(gp.longitude,gp.latitude);
          lr.mBoundaryVertexList.add(gn);
        }
        lr.setVertexList(lr.mBoundaryVertexList);
        if (r.link != null) {
          lr.url = r.link;
        }
        if (r.url != null) {
          lr.title = r.url;
        }
        if (r.timestamp != 0) {
          lr.id = r.timestamp;
        }
        if (r.uuid != null) {
          lr.uuid = r.uuid;
        }
        if (r.chineseT != null) {
          lr.chinese_t = r.chineseT;
        }
        if (r.chineseS != null) {
          lr.chinese_s = r.chineseS;
        }
        if (r.english != null) {
          lr.english = r.english;
        }
        if (r.japanese != null) {
          lr.japanese = r.japanese;
        }
        if (r.type != null) {
          lr.type = r.type;
        }
        if (r.subtype != null) {
          lr.subtype = r.subtype;
        }
        // Integer.MAX_VALUE marks an unset minimum zoom. Both export methods test self against the
        // same sentinel before writing the self tag.
        if (r.minZoom != Integer.MAX_VALUE) {
          lr.self = r.minZoom;
        }
        // goToList is appended to, but each LocationRegion here is new, so it holds only this
        // region's indices.
        if (!r.indices.isEmpty()) {
          lr.goToList.addAll(r.indices);
        }
        if (r.tag != null) {
          lr.lineColor = r.tag;
        }
        if (r.prefix != null) {
          lr.fillExtrusionBase = r.prefix;
        }
        if (r.suffix != null) {
          lr.fillExtrusionHeight = r.suffix;
        }
        if (r.hint != null) {
          lr.fill3dColor = r.hint;
        }
        if (r.description != null) {
          lr.region_func = r.description;
        }
        if (r.address != null) {
          lr.freedomType = r.address;
        }
        if (r.city != null) {
          lr.freedomCoordinates = r.city;
        }
        if (r.province != null) {
          lr.freedomCorrect = r.province;
        }
        if (r.country != null) {
          lr.freedomRoom = r.country;
        }
        if (r.freedomId != null) {
          lr.freedomId = r.freedomId;
        }
        // From here on, fields are copied unconditionally, nulls and zeros included.
        lr.not_cross = r.visible;
        lr.access_time = r.snippet;
        lr.stack = r.order;
        lr.show3D = r.filled;
        lr.wall = r.selected;
        lr.fusionCoefficient = r.area;
        lr.label = r.getName();
        lr.level = r.level;
        lr.vertexList = r.points;
        lr.render = r.style;
        lr.showRegion = r.clickable;
        lr.showLabel = r.highlighted;
        lr.navi = r.expanded;
        lr.gateway = r.loaded;
        lr.isWall = r.edited;
        lr.isFrame = r.locked;
        lr.icon_sails = r.imageUrl;

        regions.add(lr);
      }
      // Runs after every region is built, so each node is tested against the full set.
      this.assignNodesToRegions();
    }
  }

  /**
   * Links consecutive resolved refs of one way as undirected edges by adding each node to the
   * other's neighbour list, and records the resolved coordinates as one polyline. A ref with no
   * node resets the chain because leftnode becomes null. For refs 1, 2, 99, 3 with no node 99,
   * only 1 and 2 are linked, 3 starts a new chain, and the polyline has points 1, 2 and 3. A pair
   * shared by two ways is linked twice, which duplicates neighbour entries.
   */
  private void parseWayNodes(XmlPullParser parser) throws XmlPullParserException, IOException
  {

    DijkstraAlgorithm.DijkstraNode leftnode = null;
    List<GeoPoint> pathPoint = new ArrayList<>();

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();

      if ("nd".equals(name)) {
        for(int i = 0; i < parser.getAttributeCount(); i++){
          if("ref".equals(parser.getAttributeName(i))){
            // Ids are parsed as int here, matching the int ids read by parseNode.
            DijkstraAlgorithm.DijkstraNode rightnode = this.findNodeById(Integer.parseInt(parser.getAttributeValue(i)));

            if(rightnode != null){
              pathPoint.add(new GeoPoint(rightnode.getLatitude(), rightnode.getLongitude()));
            }
            if(leftnode != null && rightnode != null){
              leftnode.mNeighborList.add(rightnode);
              rightnode.mNeighborList.add(leftnode);
            }
            // it is for the next iteration
            leftnode = rightnode;
          }
        }
        // Steps onto the nd end tag so the loop continues with the next sibling rather than ending
        // the way.
        parser.nextTag();
      } else{
        skip(parser);
      }
    }
    // Added even when empty, so pathPoints keeps one entry per way element.
    pathPoints.add(pathPoint);
  }

  /**
   * Serializes each superclass render style as a render element under rendertheme, converting
   * stored paint values back to theme units. Alpha from 0 to 255 becomes a fraction with one
   * decimal: 128 gives round(5.02) / 10, which is 0.5. Stroke widths are divided by
   * ScreenDensity.density and truncated, so 6 at density 2 gives 3. Colours are written in
   * uppercase hex after a hash sign.
   */
  public String buildRenderThemeXml() throws IOException
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    serializer.setOutput(writer);

    serializer.startDocument("UTF-8", true);
    serializer.text("\r\n");
    serializer.startTag("", "rendertheme");
    serializer.text("\r\n");

    if(super.renderList.size()!=0)
    {
      for(Region.RenderStyle r: super.renderList)
      {
        serializer.text("\t");
        serializer.startTag("", "render");
        serializer.attribute("", "name", r.label);

        serializer.attribute("", "level", Integer.toString(r.align));
        if(r.strokePaint != null)
        {
          serializer.attribute("", "fill", "#"+String.format("%06X", r.strokePaint.getColor()));
          serializer.attribute("", "fill-alpha", Float.toString(java.lang.Math.round(r.strokePaint.getAlpha()*10/255.0F)/10.0F));
        }
        if(r.fillPaint != null)
        {
          serializer.attribute("", "stroke", "#"+String.format("%06X", r.fillPaint.getColor()));
          serializer.attribute("", "stroke-alpha", Float.toString(java.lang.Math.round(r.fillPaint.getAlpha()*10/255.0F)/10.0F));
          serializer.attribute("", "stroke-width", Integer.toString((int)(r.fillPaint.getStrokeWidth()/ ScreenDensity.density)));
        }
        if(r.textPaint != null)
        {
          serializer.attribute("", "text-fill", "#"+String.format("%06X", r.textPaint.getColor()));
          serializer.attribute("", "text-level", Integer.toString(r.layer));
        }
        // A zero zIndex leaves out fill3D entirely, so a stored value of zero is never written.
        if(r.zIndex != 0)
        {
          serializer.attribute("", "fill3D", "#"+String.format("%06X", r.zIndex));
        }
        if(r.shadowPaint != null)
        {
          serializer.attribute("", "text-stroke", "#"+String.format("%06X", r.shadowPaint.getColor()));
          serializer.attribute("", "text-stroke-width", Integer.toString((int)(r.shadowPaint.getStrokeWidth()/ ScreenDensity.density)));
          // Text size drops half a pixel, is divided by the display density, then rounded: 28.5 at
          // density 2 gives 14.
          serializer.attribute("", "text-size", Integer.toString(java.lang.Math.round(((r.shadowPaint.getTextSize()-(float)0.5)/getContext().getResources().getDisplayMetrics().density))));
        }
        serializer.endTag("", "render");
        serializer.text("\r\n");
      }
    }

    serializer.endTag("", "rendertheme");
    serializer.text("\r\n");
    serializer.endDocument();

    return writer.toString();
  }

  public void redrawAll()
  {
    // Map items are redrawn first, then the map itself.
    this.redrawMapItems();
    this.redraw();
  }

  /**
   * Writes regions as OSM-style XML, leaving out any region whose label is empty or contains the
   * wall, door or outer-frame keyword. Nodes go out in a first pass and ways in a second. Both
   * passes number from 1 as negative ids and skip the same regions in the same order, so each nd
   * ref lines up with the node written for that vertex. Example: kept regions with 3 and 4
   * vertices give nodes -1 to -7, way -1 referencing -1 to -3, and way -2 referencing -4 to -7.
   */
  public String buildFilteredOsmXml() throws IOException
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    serializer.setOutput(writer);

    serializer.startDocument("UTF-8", true);
    serializer.text("\r\n");
    serializer.startTag("", "osm");
    serializer.attribute("", "version", "0.6");
    serializer.attribute("", "upload", "true");
    serializer.attribute("", "generator", "JOSM");
    serializer.text("\r\n");

    if(regions.size()!=0)
    {
      int node_id = 1;
      for(LocationRegion region: regions)
      {
        // This filter must match the one in the way pass exactly, or refs shift onto another
        // region's nodes.
        if(region.label.length() == 0 || region.label.contains("墙") || region.label.contains("门") || region.label.contains("外框"))continue;

        for(SAILS.GeoNode gn:region.mBoundaryVertexList)
        {
          serializer.text("\t");
          serializer.startTag("", "node");
          serializer.attribute("", "id", "-"+node_id++);
          serializer.attribute("", "lat", Double.toString(gn.latitude));
          serializer.attribute("", "lon", Double.toString(gn.longitude));
          serializer.endTag("", "node");
          serializer.text("\r\n");
        }
      }

      int way_id = 1;
      // Restarting at 1 replays the node numbering of the first pass.
      node_id = 1;
      for(LocationRegion region: regions)
      {
        if(region.label.length() == 0 || region.label.contains("墙") || region.label.contains("门") || region.label.contains("外框"))continue;

        serializer.text("\t");
        serializer.startTag("", "way");
        serializer.attribute("", "id", "-"+way_id++);
        serializer.text("\r\n\t");
        for(SAILS.GeoNode gn:region.mBoundaryVertexList)
        {
          serializer.text("\t");
          serializer.startTag("", "nd");
          serializer.attribute("", "ref", "-"+node_id++);
          serializer.endTag("", "nd");
          serializer.text("\r\n\t");
        }

        serializer.text("\t");
        serializer.startTag("", "tag");
        serializer.attribute("", "k", "label");
        serializer.attribute("", "v", region.label);
        serializer.endTag("", "tag");
        serializer.text("\r\n\t\t");

        // Only a region labelled as the zone carries its fusion coefficient, written as
        // errordistance.
        if("#ZONE".equals(region.label)){
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "errordistance");
          serializer.attribute("", "v", Double.toString(region.fusionCoefficient));
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }

        // Unlike buildOsmXml, this export writes no japanese or url tags.
        if(region.type != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "type");
          serializer.attribute("", "v", region.type);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.subtype != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "subtype");
          serializer.attribute("", "v", region.subtype);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.chinese_t != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "chinese_t");
          serializer.attribute("", "v", region.chinese_t);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.chinese_s != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "chinese_s");
          serializer.attribute("", "v", region.chinese_s);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.english != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "english");
          serializer.attribute("", "v", region.english);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.uuid != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "uuid");
          serializer.attribute("", "v", region.uuid);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.self != Integer.MAX_VALUE)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "self");
          serializer.attribute("", "v", Integer.toString(region.self));
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(!region.goToList.isEmpty())
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "goto");
          // goto values are joined with commas and no trailing separator: 3, 7 and 9 give 3,7,9.
          String temp = "";
          int count = 0;
          for(Integer i:region.goToList)
          {
            temp += Integer.toString(i);
            if(++count == region.goToList.size())break;
            temp += ",";
          }
          serializer.attribute("", "v", temp);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        // level is written for every kept region, even when it is zero.
        serializer.startTag("", "tag");
        serializer.attribute("", "k", "level");
        serializer.attribute("", "v", Integer.toString(region.level));
        serializer.endTag("", "tag");
        serializer.text("\r\n\t");
        serializer.endTag("", "way");
        serializer.text("\r\n");
      }
    }

    serializer.endTag("", "osm");
    serializer.text("\r\n");
    serializer.endDocument();

    return writer.toString();
  }

  /**
   * Writes every region with the same two-pass numbering as buildFilteredOsmXml, but with no label
   * filter, and adds japanese and url tags when they are set. Because no region is skipped, node
   * ids run through all vertices of all regions in list order.
   */
  public String buildOsmXml() throws IOException
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    serializer.setOutput(writer);

    serializer.startDocument("UTF-8", true);
    serializer.text("\r\n");
    serializer.startTag("", "osm");
    serializer.attribute("", "version", "0.6");
    serializer.attribute("", "upload", "true");
    serializer.attribute("", "generator", "JOSM");
    serializer.text("\r\n");

    if(regions.size()!=0)
    {
      int node_id = 1;
      for(LocationRegion region: regions)
      {
        for(SAILS.GeoNode gn:region.mBoundaryVertexList)
        {
          serializer.text("\t");
          serializer.startTag("", "node");
          serializer.attribute("", "id", "-"+node_id++);
          serializer.attribute("", "lat", Double.toString(gn.latitude));
          serializer.attribute("", "lon", Double.toString(gn.longitude));
          serializer.endTag("", "node");
          serializer.text("\r\n");
        }
      }

      int way_id = 1;
      node_id = 1;
      for(LocationRegion region: regions)
      {
        serializer.text("\t");
        serializer.startTag("", "way");
        serializer.attribute("", "id", "-"+way_id++);
        serializer.text("\r\n\t");
        for(SAILS.GeoNode gn:region.mBoundaryVertexList)
        {
          serializer.text("\t");
          serializer.startTag("", "nd");
          serializer.attribute("", "ref", "-"+node_id++);
          serializer.endTag("", "nd");
          serializer.text("\r\n\t");
        }

        serializer.text("\t");
        serializer.startTag("", "tag");
        serializer.attribute("", "k", "label");
        serializer.attribute("", "v", region.label);
        serializer.endTag("", "tag");
        serializer.text("\r\n\t\t");

        if("#ZONE".equals(region.label)){
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "errordistance");
          serializer.attribute("", "v", Double.toString(region.fusionCoefficient));
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }

        if(region.type != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "type");
          serializer.attribute("", "v", region.type);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.subtype != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "subtype");
          serializer.attribute("", "v", region.subtype);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.chinese_t != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "chinese_t");
          serializer.attribute("", "v", region.chinese_t);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.chinese_s != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "chinese_s");
          serializer.attribute("", "v", region.chinese_s);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.english != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "english");
          serializer.attribute("", "v", region.english);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.japanese != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "japanese");
          serializer.attribute("", "v", region.japanese);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.url != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "url");
          serializer.attribute("", "v", region.url);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.uuid != null)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "uuid");
          serializer.attribute("", "v", region.uuid);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(region.self != Integer.MAX_VALUE)
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "self");
          serializer.attribute("", "v", Integer.toString(region.self));
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        if(!region.goToList.isEmpty())
        {
          serializer.startTag("", "tag");
          serializer.attribute("", "k", "goto");
          String temp = "";
          int count = 0;
          for(Integer i:region.goToList)
          {
            temp += Integer.toString(i);
            if(++count == region.goToList.size())break;
            temp += ",";
          }
          serializer.attribute("", "v", temp);
          serializer.endTag("", "tag");
          serializer.text("\r\n\t\t");
        }
        serializer.startTag("", "tag");
        serializer.attribute("", "k", "level");
        serializer.attribute("", "v", Integer.toString(region.level));
        serializer.endTag("", "tag");
        serializer.text("\r\n\t");
        serializer.endTag("", "way");
        serializer.text("\r\n");
      }
    }

    serializer.endTag("", "osm");
    serializer.text("\r\n");
    serializer.endDocument();

    return writer.toString();
  }

  /**
   * nextTag moves the parser onto the root element, which readOsm requires to be osm. XML and IO
   * failures are reported to refreshListener and printed, not rethrown. Runtime exceptions such as
   * NumberFormatException from a bad id are not caught here.
   */
  void parsePathFile(InputStreamReader fs)
  {
    XmlPullParser pullParser = Xml.newPullParser();
    try
    {
      pullParser.setInput(fs);
      pullParser.nextTag();
      readOsm(pullParser);
    } catch (XmlPullParserException e)
    {
      if (refreshListener != null){
        refreshListener.onRefreshPathListFailed(e.toString());
      }
      e.printStackTrace();
      Log.d("XML", "XML file read error!");
    } catch (IOException e)
    {
      if (refreshListener != null){
        refreshListener.onRefreshPathListFailed(e.toString());
      }
      e.printStackTrace();
    }
  }

  /**
   * Each map setter override rebuilds regions right after the superclass call, so regions follow
   * the newly set region list.
   */
  @Override
  public void setMapAndRenderFile(int mapFileId, int whId)
  {
    super.setMapAndRenderFile(mapFileId, whId);
    this.buildRegions();

  }

  @Override
  public void setMapFile(File f)
  {
    super.setMapFile(f);
    this.buildRegions();
  }

  @Override
  public void setMapAndRenderFile(File mapFile, File renderFile)
  {
    super.setMapAndRenderFile(mapFile, renderFile);
    this.buildRegions();
  }

  @Override
  public void setMapAndRenderFileWithoutRedraw(File mapFile, File renderFile)
  {
    super.setMapAndRenderFileWithoutRedraw(mapFile, renderFile);
    this.buildRegions();
  }

  /**
   * Expects a readable directory containing path.xml. Returns false only when the directory check
   * fails or the file is absent. Once the file exists it returns true, even if opening or parsing
   * then fails. It does not set refreshListener, so results go to any listener left by an earlier
   * refreshPathFile.
   */
  public boolean loadPathFile(File f)
  {
    if(f.isDirectory() && f.canRead())
    {
      File pathFile = new File(f, "path.xml");
      if(!pathFile.exists())
      {
        return false;
      }

      try
      {
        FileInputStream in = new FileInputStream(pathFile);
        parsePathFile(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      return  true;
    }else
    {
      return  false;
    }
  }

  /**
   * Same flow as loadPathFile, but stores the listener first and reports each failure through it.
   * The missing-file message says path.xml does not exist; the directory case adds that it may not
   * be readable. As in loadPathFile, the result is true once the file exists, whatever the parse
   * outcome.
   */
  public boolean refreshPathFile(File f, OnRefreshPathListenter refreshPathListenter)
  {
    refreshListener = refreshPathListenter;
    if(f.isDirectory() && f.canRead())
    {
      File pathFile = new File(f, "path.xml");
      if(!pathFile.exists())
      {
        if(refreshPathListenter != null){
          refreshPathListenter.onRefreshPathListFailed("path.xml文件不存在");
        }
        return false;
      }

      try
      {
        FileInputStream in = new FileInputStream(pathFile);
        parsePathFile(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (FileNotFoundException e)
      {
        e.printStackTrace();
        if (refreshPathListenter != null){
          refreshPathListenter.onRefreshPathListFailed(e.toString());
        }
      }
      return  true;
    }else
    {
      if(refreshPathListenter != null){
        refreshPathListenter.onRefreshPathListFailed("path.xml文件不存在，或不可读");
      }
      return  false;
    }
  }

  /**
   * Returns the live list that each readNewOsm clears and refills.
   */
  public List<PathNode> getPathNodes() {
    return pathNodes;
  }

  /**
   * Returns the live list that each readNewOsm clears and refills.
   */
  public List<SegmentPath> getSegmentPaths() {
    return segmentPaths;
  }

  /**
   * 读取path.xml，但不重绘
   */
  public boolean loadNewPathFile(File f, OnNewRefreshPathListenter refreshPathListenter) {
    // The listener is stored before any check, so later direct parseNewPathFile calls keep
    // reporting to it. Return values follow refreshPathFile: false for a bad directory or a
    // missing file, true otherwise.
    newRefreshListener = refreshPathListenter;
    if(f.isDirectory() && f.canRead())
    {
      File pathFile = new File(f, "path.xml");
      if(!pathFile.exists())
      {
        if(refreshPathListenter != null){
          refreshPathListenter.onPathListFailed("path.xml文件不存在");
        }
        return false;
      }

      try
      {
        FileInputStream in = new FileInputStream(pathFile);
        parseNewPathFile(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (FileNotFoundException e)
      {
        e.printStackTrace();
        if (refreshPathListenter != null){
          refreshPathListenter.onPathListFailed(e.toString());
        }
      }
      return  true;
    }else
    {
      if(refreshPathListenter != null){
        refreshPathListenter.onPathListFailed("path.xml文件不存在，或不可读");
      }
      return  false;
    }
  }

  /**
   * Parses an already opened reader in the newer layout. Failures go to newRefreshListener, which
   * is null until loadNewPathFile has run and otherwise is the listener it stored last.
   */
  public void parseNewPathFile(InputStreamReader fs){
    XmlPullParser pullParser = Xml.newPullParser();
    try {
      pullParser.setInput(fs);
      pullParser.nextTag();
      readNewOsm(pullParser);
    }catch (XmlPullParserException e){
      if (newRefreshListener != null){
        newRefreshListener.onPathListFailed(e.toString());
      }
      e.printStackTrace();
      Log.d("XML", "XML file read error!");
    }catch (IOException e) {
      if (newRefreshListener != null){
        newRefreshListener.onPathListFailed(e.toString());
      }
      e.printStackTrace();
    }
  }

  /**
   * Finds the highest zoom, from 22 down to 0, at which the region's vertex bounding box lies
   * strictly inside the view box centred on the region. A null region gives 0. If no zoom fits,
   * the loop runs out and returns -1. Because the comparisons are strict, a region touching the
   * view edge does not fit at that zoom.
   */
  public float getFitZoom(LocationRegion zoneRegion)
  {
    if(zoneRegion == null)return 0;

    // calculate bounding box
    BoundingBox bbox = null;
    for(SAILS.GeoNode gNode:zoneRegion.mBoundaryVertexList)
    {
      if(bbox == null){
        // The first vertex seeds a zero-size box and each later vertex widens it. Example:
        // vertices at latitude 1, longitude 2 and at latitude 3, longitude 0 give latitude 1 to 3
        // and longitude 0 to 2.
        bbox = new BoundingBox(gNode.latitude, gNode.longitude, gNode.latitude, gNode.longitude);
      }else{
        double minlatitude = bbox.minLatitude;
        double maxlatitude = bbox.maxLatitude;
        double minlongitude = bbox.minLongitude;
        double maxlongitude = bbox.maxLongitude;

        if(gNode.latitude < bbox.minLatitude)
        {
          minlatitude = gNode.latitude;
        }
        if(gNode.latitude > bbox.maxLatitude)
        {
          maxlatitude = gNode.latitude;
        }
        if(gNode.longitude < bbox.minLongitude)
        {
          minlongitude = gNode.longitude;
        }
        if(gNode.longitude > bbox.maxLongitude)
        {
          maxlongitude = gNode.longitude;
        }

        // Arguments run min latitude, min longitude, max latitude, max longitude, the same order
        // as the seed above.
        bbox = new BoundingBox(minlatitude, minlongitude, maxlatitude, maxlongitude);

      }
    }

    // calculate max zoom; -1 when the region fits at no zoom level
    float zoom;
    for(zoom = 22;zoom>=0;zoom-=1)
    {
      // The centre comes from the region itself, not from the box computed above, so an off-centre
      // region can need a lower zoom to fit.
      double centerLatitude = zoneRegion.getCenterLatitude();
      double centerLongitude = zoneRegion.getCenterLongitude();
      BoundingBox bounding_box = this.getMapViewPosition().getBoundingBox(centerLatitude, centerLongitude, zoom);
      if((bbox.minLatitude > bounding_box.minLatitude)&&
              (bbox.maxLatitude < bounding_box.maxLatitude)&&
              (bbox.minLongitude > bounding_box.minLongitude)&&
              (bbox.maxLongitude < bounding_box.maxLongitude)
              )
      {
        break;
      }
    }

    return zoom;
  }

  /**
   * Tests every graph node against every region and appends each match, so a node inside
   * overlapping regions is added to all of them. Nothing is cleared first, so calling this again
   * on the same regions would add the nodes again. buildRegions creates fresh regions before its
   * own call.
   */
  void assignNodesToRegions()
  {
    for(LocationRegion region: regions)
    {
      for(DijkstraAlgorithm.DijkstraNode node: nodes){
        if(region.isInRegion(node.getLongitude(), node.getLatitude())){
          // The list is created on the first match, so a region with no nodes keeps whatever
          // pathNodes value it had.
          if(region.pathNodes == null){
            region.pathNodes = new ArrayList<>();
          }
          region.pathNodes.add(node);
        }
      }
    }
  }

  /**
   * This override and the two after it only delegate to the superclass.
   */
  @Override
  public void setAnimationToZoom(final float new_zoom){
    super.setAnimationToZoom(new_zoom);
  }

  @Override
  public void setAnimationMoveMapTo(final GeoPoint geoPoint) {
    super.setAnimationMoveMapTo(geoPoint);
  }

  @Override
  public void autoSetMapZoomAndView() {
    super.autoSetMapZoomAndView();
  }

  /**
   * 刷新路径
   */
  public interface OnRefreshPathListenter{
    /**
     * Called by readOsm with the live pathPoints list after a complete read.
     */
    void onRefreshPathListSuccess(List<List<GeoPoint>> pathPoints);
    /**
     * Receives an exception string, or a fixed message when path.xml is missing or the directory
     * is unusable.
     */
    void onRefreshPathListFailed(String error);
  }

  /**
   * Listener for the newer layout. onPathListSuccess receives the live node and segment lists.
   * onPathListFailed receives an exception string or a missing-file message.
   */
  public interface OnNewRefreshPathListenter{
    void onPathListSuccess(List<PathNode> pathNodes, List<SegmentPath> segmentPaths);
    void onPathListFailed(String error);
  }
}
