/*
 * Unpacks each AAR found under target/aar/main and target/aar/test, then copies the classes from
 * its classes.jar and libs jars into target/classes or target/test-classes. For main AARs that
 * carry resources, it patches their XML and adds their res folder to one aapt command. It also
 * adds their manifest package to the same command. The loop must finish before aapt runs, because
 * it builds the -S folders and the extra package list. A nonzero aapt exit throws, which fails the
 * build step.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies
 * put in target/aar/main and target/aar/test, copies their classes into target/classes and
 * target/test-classes, and runs Debian's aapt over the app's and the libraries' resources, which
 * writes the R classes and target/resources.ap_.
 * Arguments: the build directory, the folder for the generated R sources.
 */
public class AarPackager {
    /**
     * Captures the first package attribute in the manifest text, e.g. package="org.example.lib"
     * gives org.example.lib.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path generated = Paths.get(args[1]);
        // The app's manifest and res come first; --auto-add-overlay lets the library res folders
        // added later bring resources the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        // Drops duplicate package names and keeps discovery order for the ':'-joined
        // --extra-packages list.
        Set<String> packages = new LinkedHashSet<>();

        for (String scope : new String[] {"main", "test"}) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            // Paths arrive sorted, so AARs are handled in name order; a later jar's file of the
            // same name replaces an earlier one.
            for (Path aar : list(target.resolve("aar").resolve(scope))) {
                Path dir = target.resolve("aar").resolve("unpacked").resolve(aar.getFileName().toString());
                unzip(Files.newInputStream(aar), dir, null);
                for (Path jar : jars(dir)) {
                    // META-INF/ entries stay out of the classes folder, so jar manifests and
                    // signature files are not copied.
                    unzip(Files.newInputStream(jar), classes, "META-INF/");
                }
                // Only main AARs reach aapt; test AARs contribute classes alone.
                if (scope.equals("main") && Files.isDirectory(dir.resolve("res"))) {
                    fixResources(dir.resolve("res"));
                    command.add("-S");
                    command.add(dir.resolve("res").toString());
                    // An AAR whose manifest has no package attribute adds its res folder but no
                    // extra package.
                    Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Files.createDirectories(generated);
        // With no library packages, --extra-packages gets an empty string.
        command.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", generated.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
        // inheritIO shows aapt's output in the build log; waitFor blocks until aapt ends.
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) throw new IllegalStateException("aapt failed with exit code " + exit);
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty, e.g. a scope without AARs or an AAR without libs.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    private static List<Path> jars(Path dir) throws IOException {
        List<Path> result = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) result.add(dir.resolve("classes.jar"));
        // Every file in libs is taken, sorted, after classes.jar.
        result.addAll(list(dir.resolve("libs")));
        return result;
    }

    /** Extracts a zip into dir, leaving out the entries that start with skipPrefix. */
    private static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories below makes each file's
                // parent.
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix))) continue;
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes; closing the ZipInputStream also closes
                // the stream passed in.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the three forms in the libraries' resources that aapt1 rejects. */
    private static void fixResources(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String fixed;
                // Files in values folders, e.g. values-v21, get three rewrites. <id name="x"/>
                // becomes <item type="id" name="x"/>, and format is dropped from android: attr
                // entries whether it comes before or after name. For example, <attr
                // name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    fixed = text.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                } else {
                    // Other XML, such as layouts, turns each "@id/ reference into "@+id/, which
                    // declares the id where it is used.
                    fixed = text.replace("\"@id/", "\"@+id/");
                }
                // Files without any change are left untouched.
                if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }
}
