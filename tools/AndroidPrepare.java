// Build-time step run by Maven (exec-maven-plugin, generate-sources) as `java tools/AndroidPrepare.java
// BASEDIR FRAMEWORK_RES`. Maven puts no AAR on a class path and Debian's aapt (v1, API 29) cannot read
// the newer library resources, so this program:
//  1. unpacks each AAR that maven-dependency-plugin copied to target/aars and extracts its classes
//     (classes.jar and libs/*.jar) into target/classes, or target/test-classes for androidx.test;
//  2. copies each library's res/ to target/res, filtered so that aapt v1 accepts it;
//  3. runs aapt over the app's and the libraries' res, writing com.ralbedex.app.R, R.txt and the
//     resource table (target/r/resources.ap_) that Robolectric loads;
//  4. writes each library's R class from its R.txt with the ids that aapt gave.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Keeps state that the steps of main share: framework attr names, macro values and referenced id
 * names. All three are filled before filterRes and the ids.xml write read them.
 */
public class AndroidPrepare {
    static final String APP_PACKAGE = "com.ralbedex.app";
    /**
     * Matches an API-level qualifier in a res folder name, such as values-v31 or
     * drawable-v21-land, and captures the level.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Names of the attrs the framework res defines; filterRes keeps android: attributes, items and
     * attr declarations only when their name is in this set.
     */
    static final Set<String> frameworkAttrs = new HashSet<>();
    static final Map<String, String> macros = new HashMap<>();
    /**
     * Every id name referenced in the app res and in the filtered library res. A TreeSet keeps the
     * generated ids.xml in a stable order.
     */
    static final Set<String> ids = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path stamp = target.resolve("android-prepare.stamp");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        // Skips all work when the stamp is newer than every file of the app res, manifest, copied
        // AARs, pom and tools folder. The stamp is written only at the very end, so a run that
        // fails is redone next time.
        if (Files.exists(stamp) && newest(appRes, manifest, target.resolve("aars"), base.resolve("pom.xml"), base.resolve("tools"))
                < Files.getLastModifiedTime(stamp).toMillis()) {
            return;
        }
        Path unpacked = target.resolve("aar");
        Path filtered = target.resolve("res");
        // Both trees are rebuilt from scratch, so no file from a removed or older AAR stays
        // behind.
        deleteTree(unpacked);
        deleteTree(filtered);
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorted so the unpack order is stable, which also fixes which of two same-path class
            // files ends up in the shared output folder.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir);
            // AARs whose name starts with androidx.test go to the test class folder, all others to
            // the main one.
            Path classes = target.resolve(name.startsWith("androidx.test") ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // unzip replaces existing files, so where two jars hold the same class path, the last
            // AAR in sorted order wins.
            for (Path jar : jars) unzip(jar, classes);
        }

        // Lines of the framework resource dump that contain android:attr/NAME: supply the set of
        // framework attr names.
        for (String line : run(List.of("aapt", "dump", "resources", frameworkRes))) {
            Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+):").matcher(line);
            if (m.find()) frameworkAttrs.add(m.group(1));
        }

        // Library res folders, the higher libraries first and core last, since aapt takes the
        // first of two resources with one name.
        List<String> order = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (Files.isDirectory(unpacked.resolve(name).resolve("res"))) order.add(name);
        }
        // A stable sort: material comes first, then splashscreen, appcompat, all others in name
        // order, and the core library last, so rank decides both macro overrides and the -S order.
        order.sort(Comparator.comparingInt(AndroidPrepare::rank));
        for (String name : order) collectMacros(unpacked.resolve(name).resolve("res"));
        // App ids are collected here and library ids inside filterRes, so ids.xml can be written
        // only after the filtering loop.
        collectIds(appRes);
        // -m makes package folders under -J, --auto-add-overlay lets the later -S folders add
        // resources, -I links against the framework, -F writes the resource table, and
        // --output-text-symbols writes R.txt into target/r.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes,
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("r/resources.ap_").toString(),
                "--output-text-symbols", target.resolve("r").toString(), "-S", appRes.toString()));
        for (String name : order) {
            Path out = filtered.resolve(name);
            filterRes(unpacked.resolve(name).resolve("res"), out);
            command.add("-S");
            command.add(out.toString());
        }
        // Every id referenced anywhere is declared in one extra res folder, added last, so a
        // reference such as @id/x still links when no library declares x.
        Path idsDir = filtered.resolve("zz-ids/values");
        Files.createDirectories(idsDir);
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idsXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsDir.resolve("ids.xml"), idsXml.append("</resources>\n"));
        command.add("-S");
        command.add(filtered.resolve("zz-ids").toString());
        Files.createDirectories(target.resolve("r"));
        Files.createDirectories(target.resolve("generated-sources/r"));
        run(command);

        writeLibraryRClasses(target, unpacked, aars);
        // The stamp is written only after aapt and the library R classes have succeeded.
        Files.writeString(stamp, "");
    }

    /**
     * Lower ranks come earlier in the -S list: material 0, splashscreen 1, appcompat 2, everything
     * else 5, and the core library 9. For example androidx.core.core-ktx gets 5, because only a
     * name starting with androidx.core.core-1 gets 9.
     */
    static int rank(String name) {
        if (name.contains("material")) return 0;
        if (name.contains("splashscreen")) return 1;
        if (name.contains("appcompat")) return 2;
        if (name.startsWith("androidx.core.core-1")) return 9;
        return 5;
    }

    // ----- resources -----------------------------------------------------------------------

    static void collectMacros(Path res) throws IOException {
        // Only files in values folders are read. The non-greedy DOTALL pattern makes each macro
        // end at its own closing tag, even when its value spans lines.
        for (Path file : files(res)) {
            if (!file.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL)
                    .matcher(Files.readString(file));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void collectIds(Path res) throws IOException {
        // Reads ids from every xml file of the app res, in both the @id/ and @+id/ forms.
        for (Path file : files(res)) {
            if (file.toString().endsWith(".xml")) collectIdsOf(Files.readString(file));
        }
    }

    static void filterRes(Path res, Path out) throws IOException {
        // One-element array so inlineAaptAttrs can keep numbering inline files across all files of
        // this library.
        int[] generated = {0};
        for (Path file : files(res)) {
            String folder = file.getParent().getFileName().toString();
            Matcher v = VERSION_QUALIFIER.matcher(folder);
            // Folders for levels above 29 are dropped: values-v31 (31 > 29) is skipped, while
            // drawable-v21 is kept.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(folder).resolve(file.getFileName().toString());
            Files.createDirectories(dest.getParent());
            if (!file.toString().endsWith(".xml")) {
                // Non-xml files such as images are copied unchanged.
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String xml = Files.readString(file);
            // Macro definitions are removed and each @macro/ use is replaced by its collected
            // value. This repeats up to five times, so a macro whose value is another macro also
            // resolves. An unknown name becomes @null, and a reference still left after five
            // passes stays as it is.
            xml = xml.replaceAll("<macro name=\"[^\"]+\">.*?</macro>", "");
            for (int pass = 0; pass < 5 && xml.contains("@macro/"); pass++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
                }
                xml = m.appendTail(sb).toString();
            }
            // The short <id name=.../> form becomes an item of type id, and a percent dimen such
            // as 50% becomes a fraction item.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // An android: attr declaration shrinks to a bare reference when the framework knows
            // the attr and is removed otherwise. Style items and xml attributes in the android
            // namespace are likewise dropped when the framework lacks the attr.
            xml = replace(xml, "(?s)<attr [^>]*?name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</attr>)",
                    m -> frameworkAttrs.contains(m.group(1)) ? "<attr name=\"android:" + m.group(1) + "\"/>" : "");
            xml = replace(xml, "(?s)<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)",
                    m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
            xml = replace(xml, "\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"",
                    m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
            xml = inlineAaptAttrs(xml, out, file.getFileName().toString().replace(".xml", ""), generated);
            // Records the ids the rewritten file references, for ids.xml.
            collectIdsOf(xml);
            Files.writeString(dest, xml);
        }
    }

    static void collectIdsOf(String xml) {
        // Matches both @id/name and @+id/name; names may contain dots.
        Matcher m = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)").matcher(xml);
        while (m.find()) ids.add(m.group(1));
    }

    /** Moves each inline {@code <aapt:attr>} resource to a file of its own, innermost first. */
    static String inlineAaptAttrs(String xml, Path out, String owner, int[] generated) throws IOException {
        // The last opening tag can contain no further aapt:attr, so nested ones are moved first.
        // Each round removes exactly one, and the loop ends when none is left.
        while (true) {
            int start = xml.lastIndexOf("<aapt:attr");
            if (start < 0) return xml;
            int open = xml.indexOf('>', start);
            int end = xml.indexOf("</aapt:attr>", open);
            Matcher nameMatch = Pattern.compile("name=\"([^\"]+)\"").matcher(xml.substring(start, open));
            nameMatch.find();
            String attr = nameMatch.group(1);
            String inner = xml.substring(open + 1, end).trim();
            // The root element picks the folder: objectAnimator, set or animator go to animator,
            // gradient to color, and everything else to drawable. Owner vector with counter 0
            // gives vector_inline_0, referenced as @drawable/vector_inline_0.
            String root = inner.replaceAll("(?s)^<([A-Za-z0-9_.-]+).*", "$1");
            String type = root.equals("objectAnimator") || root.equals("set") || root.equals("animator")
                    ? "animator" : root.equals("gradient") ? "color" : "drawable";
            String name = owner + "_inline_" + (generated[0]++);
            // The moved file needs its own android namespace declaration, because the outer
            // document no longer supplies it.
            if (!inner.contains("xmlns:android")) {
                inner = inner.replaceFirst("<" + Pattern.quote(root),
                        "<" + root + " xmlns:android=\"http://schemas.android.com/apk/res/android\"");
            }
            Path dest = out.resolve(type).resolve(name + ".xml");
            Files.createDirectories(dest.getParent());
            Files.writeString(dest, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + inner);
            // The reference attribute goes just before the '>' that closes the parent's start tag,
            // which is the last '>' before the aapt:attr. The aapt:attr element itself is cut out.
            int parentClose = xml.lastIndexOf('>', start - 1);
            String reference = " " + attr + "=\"@" + type + "/" + name + "\"";
            xml = xml.substring(0, parentClose) + reference + xml.substring(parentClose, start)
                    + xml.substring(end + "</aapt:attr>".length());
        }
    }

    /**
     * Like replaceAll, but the replacement is computed for each match; quoteReplacement keeps $
     * and \ in the result literal.
     */
    static String replace(String text, String regex, java.util.function.Function<Matcher, String> f) {
        Matcher m = Pattern.compile(regex).matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(sb).toString();
    }

    // ----- R classes -----------------------------------------------------------------------

    static void writeLibraryRClasses(Path target, Path unpacked, List<Path> aars) throws IOException {
        // Maps type/name to the final id that aapt wrote to target/r/R.txt, leaving out
        // styleables. These ids replace the ones in each library's own R.txt. A library without an
        // R.txt or a manifest package gets no R class, nor does one whose package is the app's.
        Map<String, Integer> values = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("r/R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4 && p[0].equals("int") && !p[1].equals("styleable")) {
                values.put(p[1] + "/" + p[2], Integer.decode(p[3].trim()));
            }
        }
        // TreeMaps keep packages and types sorted, so the generated source is stable. Two AARs
        // with one package share the same map.
        Map<String, Map<String, List<String>>> packages = new TreeMap<>();
        for (Path aar : aars) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (!Files.exists(dir.resolve("R.txt")) || !Files.exists(dir.resolve("AndroidManifest.xml"))) continue;
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!pm.find() || pm.group(1).equals(APP_PACKAGE)) continue;
            Map<String, List<String>> types = packages.computeIfAbsent(pm.group(1), k -> new TreeMap<>());
            Set<String> seen = new HashSet<>();
            for (List<String> l : types.values()) seen.addAll(l);
            List<String> lines = Files.readAllLines(dir.resolve("R.txt"));
            for (int i = 0; i < lines.size(); i++) {
                String[] p = lines.get(i).split(" ", 4);
                if (p.length < 4) continue;
                List<String> fields = types.computeIfAbsent(p[1], k -> new ArrayList<>());
                if (p[0].equals("int[]")) {
                    // Children follow their array: name them, then order the array by attr id.
                    String[] raw = p[3].replaceAll("[{}\\s]", "").split(",");
                    List<String[]> children = new ArrayList<>();
                    while (i + 1 < lines.size() && lines.get(i + 1).startsWith("int styleable " + p[2] + "_")) {
                        String[] c = lines.get(++i).split(" ", 4);
                        children.add(new String[]{c[2], c[2].substring(p[2].length() + 1), c[3].trim()});
                    }
                    List<long[]> attrs = new ArrayList<>();
                    for (String[] c : children) {
                        int index = Integer.parseInt(c[2]);
                        // An android_ child keeps the id in the library's own array, since
                        // framework ids are fixed. Other attrs take aapt's new id, or 0 when aapt
                        // has none.
                        long id = c[1].startsWith("android_") && index < raw.length && !raw[index].isEmpty()
                                ? Long.decode(raw[index]) : values.getOrDefault("attr/" + c[1], 0);
                        attrs.add(new long[]{id, attrs.size()});
                    }
                    // Sorting by id and recording each child's new position keeps the index
                    // constants in line with the array. For example, children with ids 0x7f010005
                    // and 0x01010000 give the array {0x01010000, 0x7f010005} and the indexes 1 and
                    // 0.
                    attrs.sort(Comparator.comparingLong(a -> a[0]));
                    StringBuilder array = new StringBuilder();
                    String[] indexes = new String[children.size()];
                    for (int k = 0; k < attrs.size(); k++) {
                        array.append(k == 0 ? "" : ", ").append(String.format("0x%08x", attrs.get(k)[0]));
                        indexes[(int) attrs.get(k)[1]] = String.valueOf(k);
                    }
                    // The A prefix keeps the array's key in seen apart from a child of the same
                    // name.
                    if (seen.add("A" + p[2])) fields.add("public static final int[] " + p[2] + " = { " + array + " };");
                    for (int k = 0; k < children.size(); k++) {
                        if (seen.add(children.get(k)[0])) {
                            fields.add("public static final int " + children.get(k)[0] + " = " + indexes[k] + ";");
                        }
                    }
                } else if (seen.add(p[1] + "/" + p[2])) {
                    // A plain int takes aapt's value for its type/name, or 0 when aapt has none.
                    fields.add("public static final int " + p[2] + " = "
                            + String.format("0x%08x", values.getOrDefault(p[1] + "/" + p[2], 0)) + ";");
                }
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> e : packages.entrySet()) {
            // Writes one R class per package, with a nested static class per type, under
            // generated-sources/r at the package's path.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : e.getValue().entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String field : t.getValue()) java.append("    ").append(field).append('\n');
                java.append("  }\n");
            }
            Path file = target.resolve("generated-sources/r").resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    // ----- files and processes ---------------------------------------------------------------

    static List<Path> files(Path dir) throws IOException {
        // A missing folder yields an empty list. Files are sorted by path, so every walk gives the
        // same order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Latest modification time over all files under the given paths. A missing path adds nothing,
     * so 0 means there were no files.
     */
    static long newest(Path... paths) throws IOException {
        long newest = 0;
        for (Path p : paths) {
            for (Path f : Files.isDirectory(p) ? files(p) : List.of(p)) {
                if (Files.exists(f)) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Folders and META-INF entries are skipped, as is any entry whose normalized path
                // leaves dest, such as ../x.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parent, so each folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static List<String> run(List<String> command) throws IOException, InterruptedException {
        // Merges stderr into stdout and reads all output before waiting, so the child cannot stall
        // on a full pipe. On a non-zero exit the output is printed, and the exception names the
        // first two words of the command.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) lines.add(line);
        }
        if (process.waitFor() != 0) {
            lines.forEach(System.err::println);
            throw new IllegalStateException(command.get(0) + " " + command.get(1) + " failed");
        }
        return lines;
    }
}
