/*
 * main builds each payload in memory (map, dat, then routes), and write puts each one at every
 * path listed for it, so the download copies and the bundled assets never differ. All three
 * payloads draw on the coordinate tables declared at the top, so the map, the country features and
 * the routing graph meet at the same points. dat calls ZipUtils from target/classes reflectively.
 * routes goes through the SQLite JDBC driver. map encodes the mapsforge format by hand with the
 * varint helpers at the end.
 */
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.util.*;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Makes the project's own data files (run by hand from the project folder, after a build made
 * target/classes, whose ZipUtils gives the country data password):
 *
 *   mvn -B -q dependency:get -Dartifact=org.xerial:sqlite-jdbc:3.46.1.0
 *   R=~/.m2/repository
 *   java -cp $R/net/lingala/zip4j/zip4j/1.3.2/zip4j-1.3.2.jar:$R/org/xerial/sqlite-jdbc/3.46.1.0/sqlite-jdbc-3.46.1.0.jar:$R/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar:target/classes tools/MakeData.java
 *
 * Writes, for a small area of the Rhine, Moselle and Lahn around Koblenz:
 * - stubs/data/www.mapfiles.example/promaps/germany.map: a mapsforge binary map (version 3, one
 *   sub-file, the rivers as ways, two places as POIs; the size field at offset 28 is its length);
 * - stubs/data/www.mapfiles.example/promaps/{v2,full}/germany.dat and src/main/assets/db/germany.dat:
 *   a zip4j zip (standard encryption, ZipUtils' password) holding one {"count","features"} JSON;
 * - stubs/data/www.chartfiles.example/promaps/{v2,full}/routes.db and src/main/assets/db/routes.db:
 *   the routing graph, schema V5 (check_points, ways, near_objects, points);
 * - stubs/data/www.maps-host.example/promaps/pro-files2.json: the remote file versions.
 */
public class MakeData {
    /**
     * Relative to the working directory, so the tool must run from the project folder.
     */
    static final Path DATA = Paths.get("stubs/data");
    /**
     * The area box: map() takes its tile range and its header bounds from it.
     */
    static final double MIN_LAT = 50.25, MIN_LON = 7.50, MAX_LAT = 50.45, MAX_LON = 7.70;

    // Graph: check points {lat, lon} (ids 1..6) and ways {parent, target, points...}
    static final String[] CP_NAMES = {"Guels", "Schleuse Koblenz", "Deutsches Eck", "Lahnstein",
            "Niederwerth Sued", "Niederwerth Nord"};
    /**
     * Check point id i+1 is CPS[i], e.g. id 1 is Guels at CPS[0]; CP_NAMES runs in the same order.
     */
    static final double[][] CPS = {{50.3556, 7.5580}, {50.3625, 7.5845}, {50.3645, 7.6055},
            {50.3040, 7.6010}, {50.3905, 7.6020}, {50.4115, 7.6060}};
    /**
     * Each way starts with {parent id, target id}, and the rest are inner points; routes() adds
     * the two check points around them, so way 3 has five points from Lahnstein to Deutsches Eck.
     * Ways 5 and 6 both join 5 to 6.
     */
    static final double[][][] WAYS = {
            {{1, 2}, {50.3600, 7.5720}},
            {{2, 3}, {50.3640, 7.5950}},
            {{4, 3}, {50.3250, 7.6000}, {50.3450, 7.6050}, {50.3560, 7.6060}},
            {{3, 5}, {50.3750, 7.6010}},
            {{5, 6}, {50.4000, 7.6000}},
            {{5, 6}, {50.3960, 7.6130}, {50.4060, 7.6170}}};
    static final String[] WAY_WATERWAYS = {"Mosel", "Mosel", "Rhein", "Rhein", "Rhein", "Rhein"};

    /**
     * The river lines reuse the check points and the inner points of WAYS in order: RHEIN[3..5]
     * are way 3's inner points, RHEIN_ARM follows way 6, and MOSEL follows ways 1 and 2.
     */
    static final double[][] RHEIN = {{50.2700, 7.6400}, {50.2900, 7.6150}, CPS[3], {50.3250, 7.6000},
            {50.3450, 7.6050}, {50.3560, 7.6060}, CPS[2], {50.3750, 7.6010}, CPS[4], {50.4000, 7.6000},
            CPS[5], {50.4250, 7.6100}};
    static final double[][] RHEIN_ARM = {CPS[4], {50.3960, 7.6130}, {50.4060, 7.6170}, CPS[5]};
    static final double[][] MOSEL = {{50.3480, 7.5300}, CPS[0], {50.3600, 7.5720}, CPS[1],
            {50.3640, 7.5950}, CPS[2]};
    static final double[][] LAHN = {{50.3200, 7.6600}, {50.3120, 7.6350}, {50.3100, 7.6250}, CPS[3]};

    public static void main(String[] args) throws Exception {
        byte[] map = map();
        write(DATA.resolve("www.mapfiles.example/promaps/germany.map"), map);
        byte[] dat = dat();
        for (Path p : new Path[] {DATA.resolve("www.mapfiles.example/promaps/v2/germany.dat"),
                DATA.resolve("www.mapfiles.example/promaps/full/germany.dat"), Paths.get("src/main/assets/db/germany.dat")})
            write(p, dat);
        byte[] routes = routes();
        for (Path p : new Path[] {DATA.resolve("www.chartfiles.example/promaps/v2/routes.db"),
                DATA.resolve("www.chartfiles.example/promaps/full/routes.db"), Paths.get("src/main/assets/db/routes.db")})
            write(p, routes);
        write(DATA.resolve("www.maps-host.example/promaps/pro-files2.json"), ("{\"files\":["
                + "{\"name\":\"germany.map\",\"version\":2},{\"name\":\"germany.dat\",\"version\":2},"
                + "{\"name\":\"routes.db\",\"version\":2}]}\n").getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path p, byte[] bytes) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
        System.out.println(p + " " + bytes.length);
    }

    // ---- country data (.dat) ----

    static byte[] dat() throws Exception {
        List<String> f = new ArrayList<>();
        // Waterways first, so a later point feature shows whether it kept their geometry.
        f.add(feature("W1", "{\"waterway\":\"river\",\"name\":\"Rhein\",\"maxspeed\":\"20\"}", "LineString", line(RHEIN)));
        f.add(feature("W2", "{\"waterway\":\"river\",\"name\":\"Mosel\",\"maxspeed\":\"12\"}", "LineString", line(MOSEL)));
        // A MultiLineString needs one more bracket level: a list holding the single line.
        f.add(feature("W3", "{\"waterway\":\"river\",\"name\":\"Lahn\"}", "MultiLineString", "[" + line(LAHN) + "]"));
        f.add(feature("L1", "{\"waterway\":\"lock\",\"lock_name\":\"Schleuse Koblenz\",\"maxwidth\":\"12\",\"maxlength\":\"170\",\"vhf\":\"20\"}", "Point", point(CPS[1])));
        f.add(feature("L2", "{\"waterway\":\"lock\",\"lock_name\":\"Schleuse Lahnstein\",\"maxwidth\":\"12\",\"maxlength\":\"85\"}", "Point", point(LAHN[2])));
        // The bridges use different tagging, seamark keys here and plain height and maxwidth in
        // B2; H1/H2 and G1/G2 likewise differ in the keys that mark them.
        f.add(feature("B1", "{\"seamark:type\":\"bridge\",\"seamark:name\":\"Pfaffendorfer Bruecke\",\"seamark:bridge:clearance_height\":\"11.2\",\"seamark:bridge:clearance_width\":\"120\",\"river:waterway_distance\":\"590.6\"}", "Point", point(RHEIN[5])));
        f.add(feature("B2", "{\"seamark:type\":\"bridge\",\"seamark:name\":\"Balduinbruecke\",\"height\":\"7.5\",\"maxwidth\":\"40\"}", "Point", point(MOSEL[4])));
        f.add(feature("D1", "{\"seamark:type\":\"distance_mark\",\"seamark:distance_mark:distance\":\"590\",\"name\":\"Rhein-km 590\"}", "Point", point(RHEIN[4])));
        f.add(feature("D2", "{\"seamark:type\":\"distance_mark\",\"seamark:distance_mark:distance\":\"593\",\"name\":\"Rhein-km 593\"}", "Point", point(RHEIN[7])));
        f.add(feature("H1", "{\"seamark:type\":\"harbour\",\"name\":\"Rheinhafen Koblenz\",\"seamark:harbour:category\":\"marina\"}", "Point", point(RHEIN[7])));
        f.add(feature("H2", "{\"harbour\":\"yes\",\"name\":\"Yachthafen Lahnstein\"}", "Point", point(new double[] {50.3060, 7.6040})));
        f.add(feature("G1", "{\"waterway\":\"fuel\",\"name\":\"Bunkerstation Koblenz\",\"opening_hours\":\"Mo-Sa 08:00-18:00\"}", "Point", point(RHEIN[3])));
        f.add(feature("G2", "{\"amenity\":\"fuel\",\"name\":\"Wassertankstelle Niederwerth\"}", "Point", point(RHEIN_ARM[1])));
        String json = "{\"count\":" + f.size() + ",\"features\":[\n" + String.join(",\n", f) + "\n]}\n";

        // Needs target/classes on the class path, or Class.forName fails; invoke(null) requires
        // getPassword to be static, and setAccessible lets a non-public method be called.
        Method pw = Class.forName("de.calvania.specialpro.utils.zip4j.ZipUtils").getDeclaredMethod("getPassword");
        pw.setAccessible(true);
        Path tmp = Files.createTempFile("germany", ".dat");
        // Only a unique name is wanted; the empty file is removed so zip4j creates a new archive
        // at that path.
        Files.delete(tmp);
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword((String) pw.invoke(null));
        p.setFileNameInZip("germany.json");
        // With addStream zip4j has no source file, so the entry name comes from setFileNameInZip
        // and this flag must be set.
        p.setSourceExternalStream(true);
        new ZipFile(tmp.toFile()).addStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), p);
        byte[] bytes = Files.readAllBytes(tmp);
        Files.delete(tmp);
        return bytes;
    }

    static String feature(String id, String properties, String type, String coordinates) {
        return "{\"id\":\"" + id + "\",\"properties\":" + properties + ",\"geometry\":{\"type\":\"" + type
                + "\",\"coordinates\":" + coordinates + "}}";
    }

    static String point(double[] p) {
        // GeoJSON order puts longitude first, and Locale.ROOT keeps the decimal point in every
        // default locale: {50.3625, 7.5845} gives [7.5845,50.3625].
        return String.format(Locale.ROOT, "[%.4f,%.4f]", p[1], p[0]);
    }

    static String line(double[][] points) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (double[] p : points) j.add(point(p));
        return j.toString();
    }

    // ---- routing graph (routes.db, schema V5) ----

    static long packed(double[] p) {
        // Latitude goes in the high 32 bits and longitude in the low; the mask keeps a negative
        // longitude from sign-extending over the latitude. For example, {50.3556, 7.5580} gives
        // 50355600 << 32 | 7558000.
        return ((long) e6(p[0]) << 32) | (e6(p[1]) & 0xFFFFFFFFL);
    }

    static int e6(double d) {
        return (int) Math.round(d * 1E6);
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine distance on a sphere of radius 6371 km, in km.
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }

    static byte[] routes() throws Exception {
        Path tmp = Files.createTempFile("routes", ".db");
        Files.delete(tmp);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp)) {
            Statement s = c.createStatement();
            // Must run before any table exists, since SQLite fixes the page size once the database
            // is written; small pages keep the file small.
            s.execute("PRAGMA page_size=1024");
            s.execute("CREATE TABLE check_points (id INTEGER PRIMARY KEY, coords INTEGER, feature TEXT, cc TEXT)");
            // single is always 0, fixed in the INSERT below; b_index and e_index are the 0-based
            // positions of the way's first and last point over all ways.
            s.execute("CREATE TABLE ways (id INTEGER PRIMARY KEY, parent INTEGER, target INTEGER, distance REAL,"
                    + " b_coords INTEGER, e_coords INTEGER, single INTEGER, b_index INTEGER, e_index INTEGER, waterway TEXT)");
            s.execute("CREATE TABLE near_objects (point INTEGER, coords INTEGER, feature TEXT, cc TEXT)");
            s.execute("CREATE TABLE points (id INTEGER PRIMARY KEY, way INTEGER, latE6 INTEGER, lonE6 INTEGER)");
            s.execute("CREATE INDEX points_way ON points (way)");
            s.execute("CREATE INDEX points_pos ON points (latE6, lonE6)");
            PreparedStatement cp = c.prepareStatement("INSERT INTO check_points (id, coords, feature, cc) VALUES (?,?,?,?)");
            for (int i = 0; i < CPS.length; i++) {
                cp.setInt(1, i + 1);
                cp.setLong(2, packed(CPS[i]));
                // The lock of the Moselle is an obstacle at its check point.
                cp.setString(3, i == 1 ? "{\"id\":\"L1\",\"name\":\"Schleuse Koblenz\",\"type\":\"L\",\"maxwidth\":\"12\",\"maxlength\":\"170\"}" : null);
                cp.setString(4, "de");
                cp.executeUpdate();
            }
            PreparedStatement way = c.prepareStatement("INSERT INTO ways (id, parent, target, distance, b_coords,"
                    + " e_coords, single, b_index, e_index, waterway) VALUES (?,?,?,?,?,?,0,?,?,?)");
            PreparedStatement pt = c.prepareStatement("INSERT INTO points (id, way, latE6, lonE6) VALUES (?,?,?,?)");
            int index = 0;
            for (int w = 0; w < WAYS.length; w++) {
                List<double[]> points = new ArrayList<>();
                points.add(CPS[(int) WAYS[w][0][0] - 1]);
                points.addAll(Arrays.asList(WAYS[w]).subList(1, WAYS[w].length));
                // Way 1, for example, is Guels, (50.3600, 7.5720), Schleuse Koblenz: three points.
                points.add(CPS[(int) WAYS[w][0][1] - 1]);
                double distance = 0;
                for (int i = 1; i < points.size(); i++) distance += km(points.get(i - 1), points.get(i));
                way.setInt(1, w + 1);
                way.setInt(2, (int) WAYS[w][0][0]);
                way.setInt(3, (int) WAYS[w][0][1]);
                way.setDouble(4, distance);
                way.setLong(5, packed(points.get(0)));
                way.setLong(6, packed(points.get(points.size() - 1)));
                way.setInt(7, index);
                // Way 1 gets b_index 0, e_index 2 and point ids 1 to 3; way 2 then gets b_index 3
                // and ids 4 to 6, so a point's id is its index plus one. A check point shared by
                // two ways is stored once for each way.
                way.setInt(8, index + points.size() - 1);
                // The waterway id matches the river features W1 and W2 of the country data.
                way.setString(9, "{\"id\":\"" + (WAY_WATERWAYS[w].equals("Rhein") ? "W1" : "W2") + "\",\"name\":\""
                        + WAY_WATERWAYS[w] + "\",\"type\":\"W\"}");
                way.executeUpdate();
                for (double[] p : points) {
                    pt.setInt(1, ++index);
                    pt.setInt(2, w + 1);
                    pt.setInt(3, e6(p[0]));
                    pt.setInt(4, e6(p[1]));
                    pt.executeUpdate();
                }
                System.out.printf(Locale.ROOT, "way %d: %s -> %s %.3f km%n", w + 1, CP_NAMES[(int) WAYS[w][0][0] - 1],
                        CP_NAMES[(int) WAYS[w][0][1] - 1], distance);
            }
            // Objects near the ways, by the index of the way point they lie at (0-based over all points).
            Object[][] near = {{4, MOSEL[4], "B2", "B"}, {7, RHEIN[3], "G1", "G"}, {8, RHEIN[4], "D1", "D"},
                    {9, RHEIN[5], "B1", "B"}, {12, RHEIN[7], "H1", "H"}};
            // Points 0–2 belong to way 1, 3–5 to way 2, 6–10 to way 3 and 11–13 to way 4. So index
            // 4 is way 2's inner point, and 7, 8, 9 and 12 are the inner points of ways 3 and 4,
            // matching the coordinates given.
            PreparedStatement no = c.prepareStatement("INSERT INTO near_objects (point, coords, feature, cc) VALUES (?,?,?,'de')");
            for (Object[] n : near) {
                no.setInt(1, (Integer) n[0]);
                no.setLong(2, packed((double[]) n[1]));
                no.setString(3, "{\"id\":\"" + n[2] + "\",\"type\":\"" + n[3] + "\"}");
                no.executeUpdate();
            }
        }
        // Read only after try-with-resources has closed the connection, so everything is on disk.
        byte[] bytes = Files.readAllBytes(tmp);
        Files.delete(tmp);
        return bytes;
    }

    // ---- mapsforge binary map (version 3) ----

    static final int BASE_ZOOM = 12, MIN_ZOOM = 0, MAX_ZOOM = 21;
    /**
     * A tag's position in these lists is the id that tiles refer to: way tag 0 is waterway=river,
     * and POI tag 1 is place=town.
     */
    static final String[] WAY_TAGS = {"waterway=river"};
    static final String[] POI_TAGS = {"place=city", "place=town"};

    static int tileX(double lon) {
        // Column of the zoom-12 grid: 7.50 gives floor(2133.3) = 2133 and 7.70 gives 2135, so the
        // area spans three columns.
        return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
    }

    static int tileY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        // Mercator row, counted down from the north: 50.45 gives row 1381 and 50.25 gives row
        // 1384, four rows in all.
        return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << BASE_ZOOM));
    }

    static int tileLatE6(int y) {
        double n = Math.PI - 2 * Math.PI * y / (1 << BASE_ZOOM);
        // Inverse Mercator, truncated to E6, gives the northern edge of row y; row y+1 gives its
        // southern edge, as tileLonE6(x+1) gives the eastern edge.
        return (int) (Math.toDegrees(Math.atan(Math.sinh(n))) * 1E6);
    }

    static int tileLonE6(int x) {
        return (int) ((x * 360.0 / (1 << BASE_ZOOM) - 180) * 1E6);
    }

    static byte[] map() throws IOException {
        Object[][] ways = {{"Rhein", RHEIN}, {"Rhein", RHEIN_ARM}, {"Mosel", MOSEL}, {"Lahn", LAHN}};
        Object[][] pois = {{"Koblenz", 0, new double[] {50.3597, 7.5978}}, {"Lahnstein", 1, new double[] {50.3070, 7.6080}}};
        int left = tileX(MIN_LON), right = tileX(MAX_LON), top = tileY(MAX_LAT), bottom = tileY(MIN_LAT);
        // Three columns by four rows make 12 tiles, so the tile index takes 60 bytes.
        int tiles = (right - left + 1) * (bottom - top + 1);

        // sub-file: tile index (5 bytes a tile), then the tiles, row by row
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[tiles];
        int t = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++, t++) {
                // Offsets count from the start of the sub-file and lie past the 5-byte index
                // entries, so the first tile sits at 60.
                offsets[t] = 5L * tiles + data.size();
                int latTop = tileLatE6(y), lonLeft = tileLonE6(x), latBottom = tileLatE6(y + 1), lonRight = tileLonE6(x + 1);
                ByteArrayOutputStream poiData = new ByteArrayOutputStream(), wayData = new ByteArrayOutputStream();
                int poiCount = 0, wayCount = 0;
                for (Object[] poi : pois) {
                    double[] p = (double[]) poi[2];
                    // The test is half-open (south edge out, north edge in; west edge in, east
                    // edge out), so a point on a shared edge lands in exactly one tile.
                    if (e6(p[0]) > latTop || e6(p[0]) <= latBottom || e6(p[1]) < lonLeft || e6(p[1]) >= lonRight) continue;
                    // Coordinates are offsets from the tile's north-west corner, so the latitude
                    // part is zero or negative.
                    signed(poiData, e6(p[0]) - latTop);
                    signed(poiData, e6(p[1]) - lonLeft);
                    poiData.write(0x50 | 1);
                    unsigned(poiData, (Integer) poi[1]);
                    poiData.write(0x80);
                    string(poiData, (String) poi[0]);
                    poiCount++;
                }
                for (Object[] w : ways) {
                    double[][] points = (double[][]) w[1];
                    int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
                    for (double[] p : points) {
                        minLat = Math.min(minLat, e6(p[0]));
                        maxLat = Math.max(maxLat, e6(p[0]));
                        minLon = Math.min(minLon, e6(p[1]));
                        maxLon = Math.max(maxLon, e6(p[1]));
                    }
                    // A way is kept when its bounding box overlaps the tile, and it is then
                    // written whole into every such tile.
                    if (minLat > latTop || maxLat < latBottom || minLon > lonRight || maxLon < lonLeft) continue;
                    ByteArrayOutputStream way = new ByteArrayOutputStream();
                    way.write(0xFF); // sub tile bitmap: every sub tile
                    way.write(0xFF);
                    way.write(0x50 | 1); // layer 0 (+5), one tag
                    unsigned(way, 0);
                    way.write(0x80); // a name
                    string(way, (String) w[0]);
                    unsigned(way, 1); // one coordinate block
                    unsigned(way, points.length);
                    // The first point is relative to the tile's corner and each later one to the
                    // point before: MOSEL's second point follows its first by +7600 latitude and
                    // +28000 longitude in E6.
                    int lat = latTop, lon = lonLeft;
                    for (double[] p : points) {
                        signed(way, e6(p[0]) - lat);
                        signed(way, e6(p[1]) - lon);
                        lat = e6(p[0]);
                        lon = e6(p[1]);
                    }
                    // Each way is prefixed with its byte length, so a reader can skip it.
                    unsigned(wayData, way.size());
                    wayData.write(way.toByteArray());
                    wayCount++;
                }
                if (poiCount + wayCount == 0) continue; // empty tile: same offset as the next one
                // zoom table: everything appears from the lowest zoom level on
                for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
                    // There is one row per zoom level from 0 to 21, 22 rows in all; every count
                    // sits in the zoom-0 row, and the later rows add none.
                    unsigned(data, z == MIN_ZOOM ? poiCount : 0);
                    unsigned(data, z == MIN_ZOOM ? wayCount : 0);
                }
                // Size of the POI block: the bytes to skip to reach the first way.
                unsigned(data, poiData.size());
                data.write(poiData.toByteArray());
                data.write(wayData.toByteArray());
            }
        }
        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        for (long offset : offsets) {
            // Each entry is 5 bytes, big-endian; offsets here stay far below 2^39, so the top bit
            // of each entry stays clear.
            for (int i = 4; i >= 0; i--) subFile.write((int) (offset >>> (8 * i)));
        }
        subFile.write(data.toByteArray());

        // header after its size field, with the file size and the sub-file position filled in below
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(h);
        d.writeInt(3); // file version
        d.writeLong(0); // file size, at offset 28
        d.writeLong(1704067200000L); // date of creation
        d.writeInt(e6(MIN_LAT));
        d.writeInt(e6(MIN_LON));
        d.writeInt(e6(MAX_LAT));
        d.writeInt(e6(MAX_LON));
        d.writeShort(256);
        string(h, "Mercator");
        d.writeByte(0x40 | 0x20 | 0x04); // start position, start zoom, created by
        // The optional fields follow in the order of their flags: start position (Deutsches Eck,
        // CPS[2]), start zoom 13, then the created-by string. A flag without its field would shift
        // every field after it.
        d.writeInt(e6(CPS[2][0]));
        d.writeInt(e6(CPS[2][1]));
        d.writeByte(13);
        string(h, "tools/MakeData.java");
        d.writeShort(POI_TAGS.length);
        for (String tag : POI_TAGS) string(h, tag);
        d.writeShort(WAY_TAGS.length);
        for (String tag : WAY_TAGS) string(h, tag);
        d.writeByte(1); // zoom intervals
        // One interval, with base zoom 12 (the grid that tileX and tileY use), covering zoom 0 to
        // 21.
        d.writeByte(BASE_ZOOM);
        d.writeByte(MIN_ZOOM);
        d.writeByte(MAX_ZOOM);
        // The sub-file starts right after the header: the magic (20 bytes), the header-size int
        // (4), the header so far, and the two longs still to come (16).
        int subFileStart = 20 + 4 + h.size() + 16;
        d.writeLong(subFileStart);
        d.writeLong(subFile.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        new DataOutputStream(out).writeInt(h.size());
        out.write(h.toByteArray());
        out.write(subFile.toByteArray());
        byte[] bytes = out.toByteArray();
        long size = bytes.length;
        // Patches the 8-byte big-endian file size at offset 28, which lies after the 20-byte
        // magic, the 4-byte header size and the 4-byte version.
        for (int i = 0; i < 8; i++) bytes[28 + i] = (byte) (size >>> (8 * (7 - i)));
        return bytes;
    }

    static void unsigned(ByteArrayOutputStream out, int v) {
        // Seven bits a byte, lowest first, with 0x80 marking that more follow: 300 gives 0xAC
        // 0x02.
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    static void signed(ByteArrayOutputStream out, int v) {
        // Sign and magnitude: the last byte keeps 6 value bits and 0x40 for the sign, so -100
        // gives 0xE4 0x40.
        int sign = v < 0 ? 0x40 : 0;
        v = Math.abs(v);
        while ((v & ~0x3F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v | sign);
    }

    static void string(ByteArrayOutputStream out, String s) {
        // The length counts UTF-8 bytes, not chars, and is written as a varint: "Mosel" gives
        // 0x05, then five bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        unsigned(out, b.length);
        out.write(b, 0, b.length);
    }
}
