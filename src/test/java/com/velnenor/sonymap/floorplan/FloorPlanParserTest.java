/*
 * Checks that FloorPlanParser.parseFloor turns a small XML plan of nodes, ways and key/value tags
 * into a FloorPlan, and that broken input gives null. Most tests go through parse(), which wraps
 * the string in a UTF-8 stream and parses it for the fixed floor from floor() with an empty
 * DomainCache. The file overload is called directly with a temporary file. The sample PLAN packs
 * several edge cases into one document, so one parse covers sorting, decoding and filtering.
 */
package com.velnenor.sonymap.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Floor-plan files read into the rooms, areas, doors, POIs and reference points the map shows. */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanParserTest {

    /**
     * Node 9000000000 is beyond the int range, so node ids and refs must be read as longs. Node 4
     * has a non-numeric refLat. Node 6 sits at (-3, 12), outside every way, and its poi tag is
     * "Yes" rather than "yes". Way 101 is closed and carries both room and door tags.
     */
    private static final String PLAN = "<?xml version=\"1.0\"?>\n"
            + "<building>\n"
            + "  <tag k=\"errorEmail\" v=\"maps@office.example\"/>\n"
            + "  <node id=\"1\" x=\"0\" y=\"0\"><tag k=\"referencePoint\" v=\"yes\"/>"
            + "<tag k=\"refLat\" v=\"55.7\"/><tag k=\"refLon\" v=\"13.2\"/></node>\n"
            + "  <node id=\"2\" x=\"10\" y=\"0\"/>\n"
            + "  <node id=\"9000000000\" x=\"10\" y=\"10\"><tag k=\"referencePoint\" v=\"yes\"/>"
            + "<tag k=\"refLat\" v=\"55.6\"/><tag k=\"refLon\" v=\"13.3\"/></node>\n"
            + "  <node id=\"4\" x=\"0\" y=\"10\"><tag k=\"referencePoint\" v=\"yes\"/>"
            + "<tag k=\"refLat\" v=\"north\"/><tag k=\"refLon\" v=\"13.2\"/></node>\n"
            + "  <node id=\"5\" x=\"5\" y=\"5\"><tag k=\"poi\" v=\"yes\"/><tag k=\"poi:type\" v=\"coffee\"/>"
            + "<tag k=\"name\" v=\"Caf%E9\"/></node>\n"
            + "  <node id=\"6\" x=\"-3\" y=\"12\"><tag k=\"poi\" v=\"Yes\"/></node>\n"
            + "  <way id=\"100\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"9000000000\"/><nd ref=\"4\"/>"
            + "<nd ref=\"1\"/><tag k=\"building\" v=\"yes\"/></way>\n"
            + "  <way id=\"101\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"9000000000\"/><nd ref=\"1\"/>"
            + "<tag k=\"room\" v=\"yes\"/><tag k=\"door\" v=\"yes\"/><tag k=\"id\" v=\"r1\"/>"
            + "<tag k=\"name\" v=\"Meeting+room+1\"/></way>\n"
            + "  <way id=\"102\"><nd ref=\"1\"/><nd ref=\"4\"/><nd ref=\"9000000000\"/><nd ref=\"1\"/>"
            + "<tag k=\"area\" v=\"yes\"/></way>\n"
            + "  <way id=\"103\"><nd ref=\"2\"/><nd ref=\"9000000000\"/><tag k=\"door\" v=\"yes\"/></way>\n"
            + "  <way id=\"104\"><nd ref=\"4\"/><nd ref=\"9000000000\"/><tag k=\"wall\" v=\"yes\"/></way>\n"
            + "  <way id=\"105\"><nd ref=\"4\"/><nd ref=\"2\"/><tag k=\"stairs\" v=\"yes\"/></way>\n"
            + "</building>\n";

    /**
     * Builds a minimal Building and Floor whose floor id is "f"; the reference-point assertions
     * check that this id reaches each parsed GeoPoint.
     */
    private static Floor floor() {
        Building building = Building.builder().setBuildingId("b").setVersion("1")
                .setDomain(com.velnenor.sonymap.domain.frozen.Domain.EMPTY).setName("B")
                .setDescription("").setLatitude(55.7).setLongitude(13.2).setDefaultLevel(1).build();
        return Floor.builder().setFloorId("f").setVersion("1").setDomain(building.getDomain())
                .setBuilding(building).setName("F").setShortName("F").setLevel(1).build();
    }

    /**
     * Encodes as UTF-8, so the XML text is parsed exactly as written here.
     */
    private static FloorPlan parse(String xml) {
        return FloorPlanParser.parseFloor(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), floor(), DomainCache.EMPTY);
    }

    @Test
    public void waysAndNodesAreSortedByTheirTags() {
        FloorPlan plan = parse(PLAN);

        // Way 100, tagged building=yes, is the single outline.
        assertEquals(1, plan.getBuildings().size());
        // A way tagged both room and door is a room only; the tags are URL-decoded.
        assertEquals(1, plan.getRooms().size());
        Way room = plan.getRooms().get(0);
        assertEquals("Meeting room 1", room.getName());
        assertEquals("r1", room.getUuid());
        // Way 101 has four refs, the closing repeat of node 1 included, so index 1 is node 2 and
        // index 2 is the long-id node used in the door checks.
        assertEquals(4, room.getNodes().size());
        assertEquals(1, plan.getAreas().size());
        assertEquals(1, plan.getWalls().size());
        // The door joins its two nodes both ways; the untagged stairs way is dropped.
        Node two = room.getNodes().get(1);
        Node big = room.getNodes().get(2);
        assertTrue(plan.isDoor(two, big) && plan.isDoor(big, two));
        // Nodes 1 and 2 are joined only by the room's own edge; that edge is not a door even
        // though the room way carries door=yes.
        assertFalse(plan.isDoor(room.getNodes().get(0), two));
        // Only a "yes" makes a POI; its Latin-1 escape is decoded.
        assertEquals(1, plan.getPois().size());
        // %E9 decodes to a single Latin-1 byte, giving é.
        assertEquals("Caf\u00e9", plan.getPois().get(0).getName());
        // A reference point with a malformed latitude is left out, the others kept in file order.
        List<RefPoint> refs = plan.getRefPoints();
        // Of three reference-point nodes, node 4 is dropped, which leaves nodes 1 and 9000000000;
        // index 1 is therefore the long-id node with refLon 13.3.
        assertEquals(2, refs.size());
        assertEquals(13.3, refs.get(1).getGeoPoint().getLongitude(), 1e-9);
        assertEquals("f", refs.get(1).getGeoPoint().getFloorId());
        // The bounds cover every node, those in no way too.
        assertEquals(-3, plan.getBounds().left, 0);
        assertEquals(12, plan.getBounds().bottom, 0);
    }

    @Test
    public void aMalformedFileGivesNoPlan() throws Exception {
        // Cutting the sample in half ends it inside an element, so the stream overload returns
        // null rather than a partial plan.
        assertNull(parse(PLAN.substring(0, PLAN.length() / 2)));

        // The file overload is checked with a truncated file and with a path that does not exist;
        // both give null rather than an exception.
        File file = File.createTempFile("floor", ".xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write("<building><node id=\"1\" x=\"0\"".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertNull(FloorPlanParser.parseFloor(file, floor(), DomainCache.EMPTY));
        // Appending .missing gives a path that was never created.
        assertNull(FloorPlanParser.parseFloor(new File(file.getPath() + ".missing"), floor(),
                DomainCache.EMPTY));
    }

    @Test
    public void aNodeWithoutCoordinatesGivesNoPlan() {
        // A missing y fails the whole parse, whereas a bad refLat only drops that one reference
        // point.
        assertNull(parse("<building><node id=\"1\" x=\"0\"/></building>"));
    }
}
