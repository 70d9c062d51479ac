/*
 * Build helper run by Maven (exec-maven-plugin) before compiling. Maven puts no AAR on a class
 * path, so this resolves the Android libraries named in pom.xml transitively from their POMs
 * (highest version wins), unpacks each AAR's classes.jar (and plain jars) into target/classes
 * (main) or target/test-classes (test only), and runs aapt on the app's and the AARs' res/ to
 * make each package's R class and the resource package that Robolectric reads.
 *
 * Usage: java AarSupport.java <basedir> <main coordinates> <test coordinates>
 * (coordinates are comma-separated group:artifact:version).
 */
import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AarSupport {
    static final String REPO = System.getenv().getOrDefault("MAVEN_REPO_URL", "https://repo.maven.apache.org/maven2");
    static final Path LOCAL = Paths.get(System.getProperty("user.home"), ".m2", "repository");
    static final Set<String> SKIP_GROUPS = Set.of("org.jetbrains.kotlin", "junit", "org.hamcrest", "org.robolectric", "com.google.guava:guava");
    /** Lines naming framework attributes newer than the framework-res.apk that aapt links against. */
    static final String NEWER_ATTRS = "(?m)^.*\"android:(lStar)\".*$";
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    record Pom(String group, String artifact, String version, String packaging, Map<String, String> props,
               Map<String, String> managed, List<String[]> deps) {}

    static final Map<String, Pom> POMS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path stamp = target.resolve("aar-support.stamp");
        String key = args[1] + "|" + args[2];
        Map<String, String> main = resolve(List.of(args[1].split(",")));
        List<String> all = new ArrayList<>(List.of(args[1].split(",")));
        all.addAll(List.of(args[2].split(",")));
        Map<String, String> test = resolve(all);
        test.keySet().removeAll(main.keySet());
        Path aarRes = target.resolve("aar-res");
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(key);
        Map<String, Path> resDirs = new LinkedHashMap<>();
        for (int pass = 0; pass < 2; pass++) {
            Map<String, String> set = pass == 0 ? main : test;
            Path out = target.resolve(pass == 0 ? "classes" : "test-classes");
            for (Map.Entry<String, String> e : set.entrySet()) {
                Path file = artifactFile(e.getKey(), e.getValue());
                if (file == null) continue;
                if (file.toString().endsWith(".aar")) {
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        String pkg = manifestPackage(zip);
                        Path res = aarRes.resolve(e.getKey().replace(':', '_'));
                        if (!fresh) {
                            for (ZipEntry z : Collections.list(zip.entries())) {
                                String n = z.getName();
                                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                    unjar(zip.getInputStream(z), out);
                                } else if (n.startsWith("res/values") && n.endsWith(".xml")) {
                                    // aapt (version 1) knows <item type="id"> but not aapt2's <id>.
                                    String xml = new String(zip.getInputStream(z).readAllBytes(), "UTF-8");
                                    copy(new ByteArrayInputStream(xml.replace("<id name=", "<item type=\"id\" name=").replaceAll(NEWER_ATTRS, "").getBytes("UTF-8")), res.resolve(n.substring(4)));
                                } else if (n.startsWith("res/") && !z.isDirectory()) {
                                    copy(zip.getInputStream(z), res.resolve(n.substring(4)));
                                }
                            }
                        }
                        if (pkg != null && zip.getEntry("R.txt") != null && zip.getEntry("R.txt").getSize() != 0) {
                            resDirs.put(pkg, res);
                        }
                    }
                } else if (!fresh) {
                    try (InputStream in = Files.newInputStream(file)) { unjar(in, out); }
                }
            }
        }
        Files.createDirectories(target);
        Files.writeString(stamp, key);
        aapt(base, target, resDirs);
    }

    /** Runs aapt over the app's res/ and the AARs' res/, making R classes and target/courier.ap_. */
    static void aapt(Path base, Path target, Map<String, Path> resDirs) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", target.resolve("courier.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs.values()) {
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        Set<String> pkgs = new TreeSet<>(resDirs.keySet());
        pkgs.remove("br.com.brimero.courier");
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java is kept in src/main/java with its given ids.
        Files.deleteIfExists(gen.resolve("br/com/brimero/courier/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_resource_apk=" + target.resolve("courier.ap_") + "\n"
            + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=br.com.brimero.courier\n");
    }

    /** Resolves group:artifact:version roots to group:artifact -> version, highest version winning. */
    static Map<String, String> resolve(List<String> roots) throws Exception {
        Map<String, String> chosen = new TreeMap<>();
        Deque<String[]> queue = new ArrayDeque<>();
        for (String r : roots) { String[] p = r.trim().split(":"); queue.add(new String[] {p[0], p[1], p[2]}); }
        while (!queue.isEmpty()) {
            String[] c = queue.poll();
            String ga = c[0] + ":" + c[1];
            if (SKIP_GROUPS.contains(c[0]) || SKIP_GROUPS.contains(ga)) continue;
            String have = chosen.get(ga);
            if (have != null && compare(have, c[2]) >= 0) continue;
            chosen.put(ga, c[2]);
            Pom pom = pom(c[0], c[1], c[2]);
            if (pom == null) continue;
            for (String[] d : pom.deps) queue.add(d);
        }
        return chosen;
    }

    static Pom pom(String g, String a, String v) throws Exception {
        String key = g + ":" + a + ":" + v;
        if (POMS.containsKey(key)) return POMS.get(key);
        Path file = fetch(g, a, v, "pom");
        Pom result = null;
        if (file != null) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            Map<String, String> props = new HashMap<>();
            Map<String, String> managed = new HashMap<>();
            Element parent = child(root, "parent");
            String group = text(root, "groupId"), version = text(root, "version");
            if (parent != null) {
                Pom pp = pom(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"));
                if (pp != null) { props.putAll(pp.props); managed.putAll(pp.managed); }
                if (group == null) group = text(parent, "groupId");
                if (version == null) version = text(parent, "version");
            }
            Element pe = child(root, "properties");
            if (pe != null) for (Element e : children(pe)) props.put(e.getTagName(), e.getTextContent().trim());
            props.put("project.groupId", group);
            props.put("project.version", version);
            props.put("pom.version", version);
            Element dm = child(root, "dependencyManagement");
            if (dm != null && child(dm, "dependencies") != null) {
                for (Element d : children(child(dm, "dependencies"))) {
                    String dv = text(d, "version");
                    if (dv != null) managed.put(sub(text(d, "groupId"), props) + ":" + sub(text(d, "artifactId"), props), sub(dv, props));
                }
            }
            List<String[]> deps = new ArrayList<>();
            Element de = child(root, "dependencies");
            if (de != null) for (Element d : children(de)) {
                String scope = text(d, "scope");
                if ("true".equals(text(d, "optional")) || (scope != null && !scope.equals("compile") && !scope.equals("runtime"))) continue;
                String dg = sub(text(d, "groupId"), props), da = sub(text(d, "artifactId"), props);
                String dv = text(d, "version") != null ? sub(text(d, "version"), props) : managed.get(dg + ":" + da);
                if (dv == null) continue;
                deps.add(new String[] {dg, da, dv.replaceAll("^[\\[(]([^,\\])]+).*$", "$1")});
            }
            String packaging = text(root, "packaging");
            result = new Pom(g, a, v, packaging == null ? "jar" : packaging, props, managed, deps);
        }
        POMS.put(key, result);
        return result;
    }

    /** The .aar or .jar of a resolved artifact, or null where it has none (a POM-only module). */
    static Path artifactFile(String ga, String v) throws Exception {
        String[] p = ga.split(":");
        Pom pom = pom(p[0], p[1], v);
        String first = pom != null && pom.packaging.equals("aar") ? "aar" : "jar";
        Path f = fetch(p[0], p[1], v, first);
        return f != null ? f : fetch(p[0], p[1], v, first.equals("aar") ? "jar" : "aar");
    }

    static Path fetch(String g, String a, String v, String ext) throws Exception {
        String rel = g.replace('.', '/') + "/" + a + "/" + v + "/" + a + "-" + v + "." + ext;
        Path local = LOCAL.resolve(rel);
        Path missing = LOCAL.resolve(rel + ".missing");
        if (Files.exists(local)) return local;
        if (Files.exists(missing)) return null;
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(REPO + "/" + rel)).build(), HttpResponse.BodyHandlers.ofByteArray());
        Files.createDirectories(local.getParent());
        if (r.statusCode() != 200) { Files.writeString(missing, ""); return null; }
        Files.write(local, r.body());
        return local;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry z; (z = zin.getNextEntry()) != null; ) {
            if (z.isDirectory() || z.getName().startsWith("META-INF/versions/") || z.getName().endsWith("module-info.class")) continue;
            Path dest = out.resolve(z.getName());
            if (z.getName().startsWith("META-INF/services/") && Files.exists(dest)) {
                Files.write(dest, ("\n" + new String(zin.readAllBytes())).getBytes(), StandardOpenOption.APPEND);
            } else {
                copy(zin, dest);
            }
        }
    }

    static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    static String manifestPackage(ZipFile zip) throws Exception {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) return null;
        String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(m)).getDocumentElement().getAttribute("package");
        return pkg.isEmpty() ? null : pkg;
    }

    static int compare(String x, String y) {
        String[] a = x.split("[.-]"), b = y.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String p = i < a.length ? a[i] : "", q = i < b.length ? b[i] : "";
            if (p.equals(q)) continue;
            boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
            if (pn && qn) return Long.compare(Long.parseLong(p), Long.parseLong(q));
            if (p.isEmpty()) return qn ? -1 : 1; // 1.0 < 1.0.1, but 1.0 > 1.0-alpha
            if (q.isEmpty()) return pn ? 1 : -1;
            if (pn != qn) return pn ? 1 : -1;
            return p.compareTo(q);
        }
        return 0;
    }

    static String sub(String s, Map<String, String> props) {
        if (s == null) return null;
        for (int i = 0; i < 5 && s.contains("${"); i++) {
            for (Map.Entry<String, String> e : props.entrySet()) s = s.replace("${" + e.getKey() + "}", e.getValue());
        }
        return s.trim();
    }

    static Element child(Element e, String name) {
        for (Element c : children(e)) if (c.getTagName().equals(name)) return c;
        return null;
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i) instanceof Element c) list.add(c);
        return list;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }
}
