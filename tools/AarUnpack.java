/*
 * main runs one pass: each main AAR goes through unpack, which copies its jars into classes and
 * its res/ (rewritten for aapt v1) into aar-res and reports its package, while test-only AARs give
 * classes to test-classes alone. Only after all AARs are unpacked is the aapt command built from
 * the collected resource folders. Only after aapt has written the app R can its nested class names
 * be read for the library R files. Both output folders are wiped first, so nothing from an earlier
 * run reaches aapt or the compiler.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin in generate-sources): puts the classes of the AARs that
 * maven-dependency-plugin copied to target/aars on the class paths, unpacks their res/ for aapt
 * (with the small rewrites aapt v1 needs), runs aapt to make R and target/resources.ap_, and
 * writes an R for each library package whose nested classes extend the app's.
 * Arguments: the target folder, Debian's framework-res.apk.
 */
public class AarUnpack {
    /**
     * aapt writes the app R.java under this package's folder, so it must equal the manifest's
     * package; every library R generated below extends that R.
     */
    static final String APP_PACKAGE = "de.calvania.specialpro";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        // toAbsolutePath comes first so that a relative target such as "target" still has a
        // parent; that parent is taken as the project folder holding src/main.
        Path base = target.getParent();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        deleteTree(resRoot);
        Set<String> packages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        // Test AARs already unpacked for main are recognised by file name and skipped, so their
        // classes are not copied again into test-classes.
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainNames.add(aar.getFileName().toString());
            // AARs whose file name starts with com.android.support. give classes and a package but
            // no resources; their package still gets an R extending the app's below.
            String pkg = unpack(aar, classes, resRoot, resDirs, aar.getFileName().toString().startsWith("com.android.support."));
            if (pkg != null) packages.add(pkg);
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, testClasses, null, null, false);
        }
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // The app's own res is the first -S, and aapt lets the leftmost folder win a clash;
        // --auto-add-overlay lets the later library folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        String r = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8);
        // Dropping final from the nested classes lets a library R declare string extends
        // de.calvania.specialpro.R.string; library bytecode reading R$string fields through its
        // own R then finds them, since the JVM looks fields up in superclasses.
        r = r.replace("public static final class ", "public static class ");
        Files.write(appR, r.getBytes(StandardCharsets.UTF_8));
        List<String> nested = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) nested.add(m.group(1));
        // An AAR declaring the app's own package gets no generated R, which would overwrite the
        // one aapt wrote.
        packages.remove(APP_PACKAGE);
        for (String pkg : packages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            for (String n : nested) sb.append("    public static class ").append(n).append(" extends ").append(APP_PACKAGE).append(".R.").append(n).append(" {}\n");
            sb.append("}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unpacks the jars of one AAR into classesDir and, when resRoot is given, its res/; returns its package. */
    static String unpack(Path aar, Path classesDir, Path resRoot, List<Path> resDirs, boolean classesOnly) throws IOException {
        String pkg = null;
        Path res = resRoot == null || classesOnly ? null : resRoot.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        extractJar(jar, classesDir);
                    }
                } else if (name.equals("AndroidManifest.xml")) {
                    // The AAR manifest is read as text and the first package="..." attribute is
                    // taken; with none, pkg stays null and main records no package.
                    String man = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(man);
                    if (m.find()) pkg = m.group(1);
                } else if (res != null && name.startsWith("res/")) {
                    String folder = name.substring(4, name.lastIndexOf('/'));
                    // Folders qualified -v30 to -v99 (values-v31) are left out; -v21 or -v9 pass,
                    // and so does -v300, since the word boundary must follow the two digits.
                    if (Pattern.compile("-v(3\\d|[4-9]\\d)\\b").matcher(folder).find()) continue;
                    Path out = res.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (name.endsWith(".xml")) data = rewrite(folder, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        if (hasRes) resDirs.add(res);
        return pkg;
    }

    /** The rewrites that let aapt v1 link newer AAR resources. */
    static String rewrite(String folder, String xml) {
        if (folder.startsWith("values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            // Declarations of platform attributes lose their format, whichever side of the name it
            // stands on: <attr name="android:textColor" format="color"/> becomes <attr
            // name="android:textColor"/>.
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        } else if (folder.startsWith("layout")) {
            // Every @id/ reference becomes @+id/, so an id first named in a layout is created
            // there.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        // Applied to every folder: each android:lStar attribute is removed together with the
        // whitespace before it.
        return xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void extractJar(ZipInputStream jar, Path dir) throws IOException {
        ZipEntry e;
        while ((e = jar.getNextEntry()) != null) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Only the current entry is copied, because the ZipInputStream ends the stream at that
            // entry's end; REPLACE_EXISTING lets a later jar overwrite an earlier class.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order visits a/b/c.xml before a/b and a/b before a, so every folder is
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
