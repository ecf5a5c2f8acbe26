// Build step run by Maven (exec-maven-plugin) before javac: unpacks the AAR libraries that
// maven-dependency-plugin copied, puts their classes into target/classes, edits their res where
// Debian's aapt 10 cannot read it, and runs aapt over the app's res and every library's res.
// aapt writes the libraries' R classes and the resource apk that Robolectric loads; the app's own
// R.java is the committed one, pinned by src/main/res/values/public.xml.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every step in main depends on the one before it. Libraries are unpacked first, then version
 * folders are removed, then macros are collected from every file before any file is rewritten, and
 * aapt runs last over the edited folders.
 */
public class AarResources {
    /**
     * Captures a macro's name and its text, along with the whitespace before it. The text can't
     * contain '<', so a macro whose body holds nested markup is neither collected nor removed.
     */
    private static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Matches the whole opening tag of any attr whose name attribute starts with "android:", up to
     * its first '>'.
     */
    private static final Pattern ANDROID_ATTR = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");

    /**
     * args[0] is the project base holding src/main, and args[1] is the build target directory.
     * Both are required, and a missing one throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/aapt");
        // Both folders are rebuilt from scratch on each run, so res from a previous run's AAR is
        // never passed to aapt again. The unpack folder is not created here, because unzip creates
        // parent folders for each entry.
        delete(unpacked);
        delete(gen);
        Files.createDirectories(gen);

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // target/aar must exist, or Files.list throws. Sorting fixes the order of the -S folders
        // passed to aapt. It also fixes which jar wins when two jars hold the same class, since
        // the later jar overwrites it.
        try (Stream<Path> aars = Files.list(target.resolve("aar"))) {
            for (Path aar : aars.sorted().toList()) {
                // Removes every ".aar" in the file name, so "core-1.0.aar" unpacks into
                // aar-unpacked/core-1.0.
                Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, dir);
                try (Stream<Path> jars = Files.walk(dir)) {
                    // Every jar anywhere in the AAR is merged into target/classes, including
                    // classes.jar and any jars under libs/.
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) {
                        unzip(jar, classes);
                    }
                }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    resDirs.add(res);
                }
                Path rTxt = dir.resolve("R.txt");
                // Only a library with a non-empty R.txt gets an R class. Its package is read from
                // its AndroidManifest.xml, which must then exist. androidx.appcompat is left out
                // because it is already the --custom-package below.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find() && !m.group(1).equals("androidx.appcompat")) {
                        packages.add(m.group(1));
                    }
                }
            }
        }

        Map<String, String> macros = new HashMap<>();
        List<Path> xmlFiles = new ArrayList<>();
        for (Path res : resDirs) {
            // Folders for API 31 and later use attributes and colours that framework-res of API 29 lacks.
            try (Stream<Path> dirs = Files.list(res)) {
                for (Path d : dirs.toList()) {
                    // Matches folder names ending in "-v3" and at least one more digit. For
                    // example, values-v31 and values-night-v33 are deleted, and so is values-v30,
                    // while values-v28 is kept.
                    if (d.getFileName().toString().matches(".*-v3\\d+")) {
                        delete(d);
                    }
                }
            }
            // Runs after the deletion, so files from the removed folders are never edited or
            // scanned for macros.
            try (Stream<Path> files = Files.walk(res)) {
                files.filter(p -> p.toString().endsWith(".xml")).forEach(xmlFiles::add);
            }
        }
        // All definitions are gathered before any file is rewritten, because a macro can be used
        // in a different file from the one that defines it. If two files define the same name, the
        // one walked later wins.
        for (Path xml : xmlFiles) {
            Matcher m = MACRO.matcher(Files.readString(xml));
            while (m.find()) {
                macros.put(m.group(1), m.group(2));
            }
        }
        for (Path xml : xmlFiles) {
            String text = Files.readString(xml);
            // Drops the macro definitions themselves, since their values are written in place at
            // each use further down.
            String edited = MACRO.matcher(text).replaceAll("");
            // Rewrites an id element as a generic item, so <id name="x"/> becomes <item type="id"
            // name="x"/>.
            edited = edited.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Only this exact self-closing reference is replaced. It becomes a local float
            // attribute named android_lStar instead of a framework attribute.
            edited = edited.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            // Strips format from android: attribute tags. For example, <attr
            // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
            // quoteReplacement keeps any '$' or '\' in the tag from being read as a group
            // reference.
            edited = ANDROID_ATTR.matcher(edited).replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
            // Rewrites a percentage dimen as a generic item. For example, <dimen
            // name="w">50%</dimen> becomes <item name="w" type="dimen">50%</item>.
            edited = edited.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // This applies to any folder whose name starts with "layout", such as layout-land.
            // Every "@id/ reference in those files becomes "@+id/, so aapt creates the id if no
            // values file declares it.
            if (xml.getParent().getFileName().toString().startsWith("layout")) {
                edited = edited.replace("\"@id/", "\"@+id/");
            }
            // Only a whole attribute value ("@macro/x") or a whole element text (>@macro/x<) is
            // replaced. A reference embedded inside a longer value is left as it is.
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                edited = edited.replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"")
                        .replace(">@macro/" + macro.getKey() + "<", ">" + macro.getValue() + "<");
            }
            // A file is rewritten only if at least one edit changed it.
            if (!edited.equals(text)) {
                Files.writeString(xml, edited);
            }
        }

        // The app's res comes first, and each library's res follows as a further -S folder.
        // --auto-add-overlay lets those later folders add resources the app doesn't have, and -m
        // writes R files into package folders under -J.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        aapt.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--custom-package", "androidx.appcompat", "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's messages to the build output. A non-zero exit throws, which stops
        // the build before javac runs.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * Skips directory entries, because each file's parent folders are created on demand. Also
     * skips any entry that normalizes outside dest, such as "../x", and every module-info.class,
     * so no module descriptor reaches target/classes.
     */
    private static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dest) || e.getName().endsWith("module-info.class")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the current entry from the stream, replacing a file that an earlier
                // zip wrote.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Does nothing when the path is missing. The reverse sort puts children before their parents,
     * so each folder is already empty when it is deleted.
     */
    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
