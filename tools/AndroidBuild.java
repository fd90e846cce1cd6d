// The Android half of the Maven build (run by maven-antrun-plugin with `java tools/AndroidBuild.java`):
// 1. copies src/main/java, less the files that tools/out-of-build.txt names, to target/in-build;
// 2. unpacks each AAR of target/aars: classes.jar and libs/*.jar into target/classes, res (rewritten where it
//    uses syntax that only aapt2 reads) and assets under target/aar/<name>;
// 3. copies src/main/res to target/app-res with values/public.xml, which pins the ids of the first commit's
//    com/fenvaro/screen/ui/R$id, R$layout, R$drawable and R$menu that exist in the merged resources;
// 4. runs Debian's aapt v1 against android-all 14's resources.arsc: R for the app and its own packages, each
//    library's R with the symbols of its R.txt, and target/resources.ap_ for Robolectric;
// 5. writes target/generated-test-config/com/android/tools/test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Every path hangs off the working directory, so the tool must start in the project root.
     */
    static final Path BASE = Paths.get("").toAbsolutePath();
    static final Path TARGET = BASE.resolve("target");
    static final Path AAR_DIR = TARGET.resolve("aar");
    /**
     * Matches a res folder whose first qualifier is a language: values-fr, values-pt-rBR and
     * values-b+sr+Latn match, but values-v21, drawable-hdpi and layout-land do not.
     */
    static final Pattern LOCALE_DIR = Pattern.compile("^[a-z]+-([a-z]{2,3}(-r[A-Z]{2})?|b\\+[^-]+)(-.*)?$");
    /**
     * Library folders starting with material- rank first, then appcompat- (appcompat-resources
     * too, as only the prefix counts), then the rest by path; this sets the order of aapt's -S and
     * -A folders.
     */
    static final List<String> FIRST = List.of("material", "appcompat");

    /**
     * args[0] is the app's package, args[1] a colon-separated list of further packages given their
     * own R. Macros are inlined only after every AAR is unpacked, and pinning needs the libraries'
     * resources, hence this order.
     */
    public static void main(String[] args) throws Exception {
        String appPackage = args[0];
        String ownPackages = args[1];
        copySources();
        Files.createDirectories(AAR_DIR);
        List<Path> aars;
        // Sorted so AARs unpack in name order: all write into one target/classes, so where two
        // carry the same class file the later one wins.
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> libDirs = new ArrayList<>();
        for (Path aar : aars) libDirs.add(unpackAar(aar));
        libDirs.sort(Comparator.comparingInt((Path p) -> {
            String n = p.getFileName().toString();
            for (int i = 0; i < FIRST.size(); i++) if (n.startsWith(FIRST.get(i) + "-")) return i;
            return FIRST.size();
        }).thenComparing(Path::toString));
        inlineMacros(libDirs);
        Path appRes = prepareAppRes(libDirs);
        link(appPackage, ownPackages, appRes, libDirs);
        writeTestConfig(appPackage);
    }

    // ---- 1. sources ----
    static void copySources() throws IOException {
        // Entries are whole file paths relative to src/main/java with / separators, such as
        // com/a/B.kt; blank and # lines are ignored, and a folder name excludes nothing.
        Set<String> out = new HashSet<>();
        for (String l : Files.readAllLines(BASE.resolve("tools/out-of-build.txt"))) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
        }
        Path src = BASE.resolve("src/main/java");
        Path dst = TARGET.resolve("in-build");
        // Cleared first so a file since deleted or newly listed does not linger, and the plain
        // Files.copy below never meets an existing file.
        deleteTree(dst);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (!Files.isRegularFile(p)) continue;
                String rel = src.relativize(p).toString().replace(File.separatorChar, '/');
                if (out.contains(rel)) continue;
                Path d = dst.resolve(rel);
                Files.createDirectories(d.getParent());
                Files.copy(p, d);
            }
        }
    }

    // ---- 2. AARs ----
    static Path unpackAar(Path aar) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = AAR_DIR.resolve(name);
        Path stamp = dir.resolve(".unpacked");
        Path classes = TARGET.resolve("classes");
        // Unpacking is skipped while both its .unpacked stamp and the shared target/classes/.aars
        // marker exist; the stamp is written last, so an interrupted unpack is redone, and
        // cleaning target/classes unpacks every AAR again.
        if (Files.exists(stamp) && Files.exists(classes.resolve(".aars"))) return dir;
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                byte[] data = zin.readAllBytes();
                // Both classes.jar and jars under libs/ land straight in target/classes, mixing
                // all libraries' classes.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipInto(data, classes);
                } else if (n.startsWith("res/")) {
                    String[] parts = n.split("/");
                    // A file directly inside a language folder, such as res/values-fr/strings.xml,
                    // is dropped, so library translations never reach aapt.
                    if (parts.length == 3 && LOCALE_DIR.matcher(parts[1]).matches()) continue;
                    Path f = dir.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, n.endsWith(".xml") ? fixLibraryXml(parts[1], new String(data, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8) : data);
                } else if (n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path f = dir.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, data);
                }
            }
        }
        Files.createDirectories(classes);
        Files.write(classes.resolve(".aars"), new byte[0]);
        Files.write(stamp, new byte[0]);
        return dir;
    }

    static void unzipInto(byte[] jar, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directories and META-INF entries are skipped, except .kotlin_module files and
                // META-INF/services/; && binds tighter than ||, so the exceptions only concern
                // META-INF.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")
                        && !n.startsWith("META-INF/services/")) continue;
                // An entry whose normalised path leaves the output folder, such as ../x.class, is
                // skipped.
                Path f = out.resolve(n).normalize();
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.write(f, zin.readAllBytes());
            }
        }
    }

    /** Rewrites the aapt2-only syntax of a library's res file into what aapt v1 reads. */
    static String fixLibraryXml(String folder, String xml) {
        if (folder.startsWith("values")) {
            // In values folders <id name="a"/> becomes <item type="id" name="a"/>, format is
            // dropped from an android: attr only when it sits right before or after name, and a
            // dimen such as 50% becomes a fraction item.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        } else {
            // Outside values folders every "@id/ reference becomes "@+id/, so the reference itself
            // declares the id.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    /** aapt v1 has no <macro>: every @macro/x in the libraries' res takes the macro's value. */
    static void inlineMacros(List<Path> libDirs) throws IOException {
        // One map for all libraries, so a name defined twice keeps the value met last in libDirs
        // order; the app's own res is never touched.
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        for (Path d : libDirs) {
            Path res = d.resolve("res");
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> s = Files.walk(res)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
            }
        }
        for (Path f : files) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // The first run strips the definitions from the unpacked files, so a later run over cached
        // AARs finds none and returns here.
        if (macros.isEmpty()) return;
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String xml = Files.readString(f);
            if (!xml.contains("macro")) continue;
            String fixed = MACRO.matcher(xml).replaceAll("");
            // Up to three rounds resolve chains: with a = @macro/b and b = @string/x, @macro/a
            // becomes @macro/b, then @string/x. An unknown name keeps its text; quoteReplacement
            // keeps $ and backslashes literal.
            for (int i = 0; i < 3 && fixed.contains("@macro/"); i++) {
                Matcher m = ref.matcher(fixed);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                fixed = sb.toString();
            }
            Files.writeString(f, fixed);
        }
    }

    // ---- 3. app res and pinned ids ----
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
    /**
     * FIELD reads one field of the committed R classes, hex or decimal, as in int title =
     * 0x7f080001; NEW_ID finds @+id/ declarations in any XML.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    /**
     * An id item with its attributes in either order, so one of the two groups is set; library
     * <id> tags already have this form, while the app's res is read as written.
     */
    static final Pattern VALUE_ID = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([^\"]+)\"|<item[^>]*name=\"([^\"]+)\"[^>]*type=\"id\"");
    /**
     * A <drawable> or an item of type drawable, its name in one of three groups.
     */
    static final Pattern VALUE_DRAWABLE = Pattern.compile("<drawable name=\"([^\"]+)\"|<item[^>]*type=\"drawable\"[^>]*name=\"([^\"]+)\"|<item[^>]*name=\"([^\"]+)\"[^>]*type=\"drawable\"");

    /**
     * Only names still present in the app's or a library's res get pinned, so a removed resource
     * gets no <public> entry.
     */
    static Path prepareAppRes(List<Path> libDirs) throws IOException {
        Path appRes = TARGET.resolve("app-res");
        deleteTree(appRes);
        Path src = BASE.resolve("src/main/res");
        copyTree(src, appRes);
        Files.createDirectories(appRes.resolve("values"));
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(src);
        for (Path d : libDirs) if (Files.isDirectory(d.resolve("res"))) resDirs.add(d.resolve("res"));
        Map<String, Set<String>> existing = new HashMap<>();
        Set<String> valueIds = new HashSet<>();
        Set<String> appValueIds = new HashSet<>();
        for (String t : List.of("id", "layout", "drawable", "menu")) existing.put(t, new HashSet<>());
        for (Path res : resDirs) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path f : files) {
                String folder = f.getParent().getFileName().toString();
                // Type is the folder up to its first dash, name the file name up to its first dot:
                // drawable-xhdpi/btn_bg.9.png counts as drawable btn_bg; mipmap is not tracked.
                String type = folder.split("-")[0];
                String name = f.getFileName().toString().replaceAll("\\..*$", "");
                if (type.equals("drawable")) existing.get("drawable").add(name);
                if (type.equals("layout") || type.equals("menu")) existing.get(type).add(name);
                if (!f.toString().endsWith(".xml")) continue;
                String xml = Files.readString(f);
                Matcher m = NEW_ID.matcher(xml);
                while (m.find()) existing.get("id").add(m.group(1));
                if (type.equals("values")) {
                    m = VALUE_ID.matcher(xml);
                    while (m.find()) {
                        String id = m.group(1) != null ? m.group(1) : m.group(2);
                        existing.get("id").add(id);
                        valueIds.add(id);
                        // Identity comparison: resDirs holds this very src Path, so this marks ids
                        // the app's own values declare.
                        if (res == src) appValueIds.add(id);
                    }
                    m = VALUE_DRAWABLE.matcher(xml);
                    while (m.find()) {
                        for (int g = 1; g <= 3; g++) if (m.group(g) != null) existing.get("drawable").add(m.group(g));
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Path rDir = BASE.resolve("src/main/java/com/fenvaro/screen/ui");
        for (String type : List.of("id", "layout", "drawable", "menu")) {
            Matcher m = FIELD.matcher(Files.readString(rDir.resolve("R$" + type + ".java")));
            while (m.find()) {
                String name = m.group(1);
                if (!existing.get(type).contains(name)) continue;
                // Decimal 2131230721 and hex 0x7f080001 give the same long, written back as
                // 0x7f080001 by %08x.
                long value = m.group(2).startsWith("0x") ? Long.parseLong(m.group(2).substring(2), 16) : Long.parseLong(m.group(2));
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, value));
                // Pinned ids also get an id item in the app's values unless those declare it
                // already, so ids created only by layouts or libraries are defined there, none
                // twice.
                if (type.equals("id") && !appValueIds.contains(name)) {
                    ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
            }
        }
        Files.writeString(appRes.resolve("values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(appRes.resolve("values/ids_pinned.xml"), ids.append("</resources>\n"));
        return appRes;
    }

    // ---- 4. aapt ----
    static void link(String appPackage, String ownPackages, Path appRes, List<Path> libDirs) throws Exception {
        // -m with -J writes R.java into package folders, --extra-packages repeats it for the own
        // packages, --output-text-symbols leaves R.txt in target/aapt and -F packs resources for
        // Robolectric; --auto-add-overlay lets later -S folders add resources the app lacks.
        Path rOut = TARGET.resolve("generated-sources/r");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        Path symbols = TARGET.resolve("aapt");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", BASE.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", TARGET.resolve("android-framework").toString(),
                "-J", rOut.toString(), "-F", TARGET.resolve("resources.ap_").toString(),
                "--extra-packages", ownPackages, "--output-text-symbols", symbols.toString(),
                "-S", appRes.toString()));
        for (Path d : libDirs) if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
        if (Files.isDirectory(BASE.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(BASE.resolve("src/main/assets").toString()); }
        for (Path d : libDirs) if (Files.isDirectory(d.resolve("assets"))) { cmd.add("-A"); cmd.add(d.resolve("assets").toString()); }
        Files.writeString(symbols.resolve("aapt-command.txt"), String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so aapt cannot stall on a full pipe; a
        // non-zero exit prints it and the exception ends the build.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(log);
            throw new IllegalStateException("aapt failed");
        }
        // The same colon list as --extra-packages; libraries with those packages or the app's are
        // skipped below, as aapt already wrote their R.
        writeLibraryR(symbols.resolve("R.txt"), libDirs, rOut, appPackage, Set.of(ownPackages.split(":")));
    }

    /** Each library's R holds the symbols of its own R.txt, with the values of the app's table. */
    static void writeLibraryR(Path appSymbols, List<Path> libDirs, Path rOut, String appPackage, Set<String> own) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String l : Files.readAllLines(appSymbols)) {
            String[] p = l.split(" ", 4);
            // Lines look like int string app_name 0x7f120001 or int[] styleable X { 0x7f040001,
            // 0x7f040002 }; the limit of 4 keeps the array's spaced value whole, keyed here by
            // string app_name.
            if (p.length == 4) table.put(p[1] + " " + p[2], l);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path d : libDirs) {
            Path rtxt = d.resolve("R.txt");
            Path manifest = d.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find()) continue;
            String p = m.group(1);
            if (p.equals(appPackage) || own.contains(p)) continue;
            // Libraries sharing a package merge into one R; sorted maps and sets make each run
            // write the same file.
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(p, k -> new TreeMap<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.split(" ", 4);
                if (f.length < 3) continue;
                String line = table.get(f[1] + " " + f[2]);
                // A symbol takes the app's whole line and so its final value; one missing from the
                // app's table is dropped.
                if (line != null) types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(line);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package ").append(e.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String l : t.getValue()) {
                    String[] f = l.split(" ", 4);
                    if (f[0].equals("int[]")) {
                        sb.append("    public static final int[] ").append(f[2]).append(" = ").append(f[3]).append(";\n");
                    } else {
                        sb.append("    public static final int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
                    }
                }
                sb.append("  }\n");
            }
            Path f = rOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n"));
        }
    }

    // ---- 5. Robolectric ----
    static void writeTestConfig(String appPackage) throws IOException {
        // Robolectric reads these keys from this file on the test classpath; the manifest named is
        // the app's own, not merged with the libraries', and the paths are absolute as BASE is.
        Path f = TARGET.resolve("generated-test-config/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "android_merged_manifest=" + BASE.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    // ---- files ----
    static void copyTree(Path from, Path to) throws IOException {
        // A missing source copies nothing; walk yields a folder before its contents, so folders
        // exist before files land in them.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path d = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(d);
                else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse path order puts each entry before its parent (a/b/c, a/b, a), so every folder is
     * empty when deleted.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
