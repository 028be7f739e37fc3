// Build step of aar-classes: writes the R classes of AndroidX libraries from the R.txt in each AAR
// (their classes.jar holds none; an app build makes them). Run with the Java source launcher:
//   java GenerateR.java <output source dir> <aar>...
// As in an app build, all given libraries share one id table: a resource name has one id in every
// package. The ids use package id 0x7e, an application range apart from the SDK's own 0x7f ids, so
// they serve as View tag keys. Styleable arrays are sorted by attribute id and their indexes follow.
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class GenerateR {
    private static final int PACKAGE_ID = 0x7e;
    /**
     * find() takes the first package="..." attribute in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /** One library: its package and the lines of its R.txt. */
    private record Library(String pkg, List<String> lines) {}

    /**
     * args[0] is the output directory and each following argument is an AAR; with no arguments,
     * reading args[0] throws.
     */
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        List<Library> libraries = new ArrayList<>();
        for (int i = 1; i < args.length; i++) libraries.add(read(Path.of(args[i])));

        // type -> sorted names, over every library
        Map<String, TreeSet<String>> names = new TreeMap<>();
        for (Library library : libraries) {
            for (String line : library.lines()) {
                // A limit of 4 keeps the whole brace list of an int[] line, spaces included, in
                // part[3].
                String[] part = line.split(" ", 4);
                // Styleable index fields become array positions, not ids, and int[] lines have
                // part[0] equal to "int[]", so neither enters the id table.
                if (part[0].equals("int") && !part[1].equals("styleable")) {
                    // Because the TreeSet removes duplicates, a name declared by several libraries
                    // gets a single id that all their R classes share.
                    names.computeIfAbsent(part[1], t -> new TreeSet<>()).add(part[2]);
                }
            }
        }
        Map<String, Integer> ids = new TreeMap<>();
        // Types are numbered from 1 in alphabetical order, and names are numbered from 0 in sorted
        // order within each type.
        int type = 1;
        for (Map.Entry<String, TreeSet<String>> entry : names.entrySet()) {
            int index = 0;
            for (String name : entry.getValue()) {
                // For example, with the types attr, color and id, id is type 3, so its third name
                // in sorted order gets (0x7e << 24) | (3 << 16) | 2 = 0x7e030002.
                ids.put(entry.getKey() + "/" + name, (PACKAGE_ID << 24) | (type << 16) | index++);
            }
            type++;
        }

        // Each library is written against the full shared table, so its R class holds only its own
        // names but uses the common ids.
        for (Library library : libraries) write(out, library, ids);
    }

    private static Library read(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            Matcher matcher = PACKAGE.matcher(text(zip, "AndroidManifest.xml"));
            if (!matcher.find()) throw new IOException("No package in " + aar);
            List<String> lines = new ArrayList<>();
            // trim removes a trailing carriage return and surrounding spaces; blank lines are
            // dropped so that every kept line splits into its parts.
            for (String line : text(zip, "R.txt").split("\n")) {
                if (!line.isBlank()) lines.add(line.trim());
            }
            return new Library(matcher.group(1), lines);
        }
    }

    private static String text(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A missing manifest or R.txt aborts the whole run through main's IOException.
        if (entry == null) throw new IOException("No " + name + " in " + zip.getName());
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(Path out, Library library, Map<String, Integer> ids) throws IOException {
        // type -> Java field lines
        Map<String, List<String>> fields = new TreeMap<>();
        // styleable -> attribute names in R.txt order ("android_x" for framework attributes)
        Map<String, List<String>> styleables = new LinkedHashMap<>();
        // Per styleable, the values listed on its int[] line in R.txt, kept by R.txt position.
        Map<String, long[]> frameworkIds = new LinkedHashMap<>();
        for (String line : library.lines()) {
            String[] part = line.split(" ", 4);
            if (part[0].equals("int[]")) {
                // Strips the braces and all whitespace; an empty list "{ }" becomes "", which
                // splits to one empty string, and the check below turns that into an empty array.
                String[] values = part[3].replaceAll("[{}\\s]", "").split(",");
                long[] framework = new long[values[0].isEmpty() ? 0 : values.length];
                // Long.decode accepts the 0x prefix, and a long holds values above 0x7fffffff
                // without overflow.
                for (int i = 0; i < framework.length; i++) framework[i] = Long.decode(values[i]);
                frameworkIds.put(part[2], framework);
                // Registers the styleable before its index lines; owner() throws for an index line
                // whose int[] line has not been read yet.
                styleables.put(part[2], new ArrayList<>());
            } else if (part[1].equals("styleable")) {
                String styleable = owner(part[2], styleables);
                List<String> attrs = styleables.get(styleable);
                int index = Integer.parseInt(part[3]);
                while (attrs.size() <= index) attrs.add(null);
                // Strips the styleable name and underscore; for example, Foo_android_textSize
                // under Foo gives android_textSize.
                attrs.set(index, part[2].substring(styleable.length() + 1));
            } else {
                // Uses the new shared id and ignores the value R.txt gave in part[3].
                int id = ids.get(part[1] + "/" + part[2]);
                fields.computeIfAbsent(part[1], t -> new ArrayList<>())
                        .add(String.format("public static int %s = 0x%08x;", part[2], id));
            }
        }
        for (Map.Entry<String, List<String>> entry : styleables.entrySet()) {
            String styleable = entry.getKey();
            List<String> attrs = entry.getValue();
            long[] framework = frameworkIds.get(styleable);
            // attribute id -> attribute name, sorted by id as aapt sorts them
            TreeMap<Long, String> sorted = new TreeMap<>();
            for (int i = 0; i < attrs.size(); i++) {
                String attr = attrs.get(i);
                // Framework attributes keep the value their int[] line has at the same R.txt
                // position; all other attributes take their shared attr id.
                long id = attr.startsWith("android_") ? framework[i] : ids.get("attr/" + attr);
                // The ids become TreeMap keys, so the attributes are ordered by id; two attributes
                // with the same id would leave only one entry.
                sorted.put(id, attr);
            }
            List<String> list = fields.computeIfAbsent("styleable", t -> new ArrayList<>());
            StringBuilder array = new StringBuilder();
            for (long id : sorted.keySet()) {
                if (array.length() > 0) array.append(", ");
                array.append(String.format("0x%08x", id));
            }
            // The array holds the sorted ids; for example, an android_ attribute, whose framework
            // id is in package 0x01, sorts before every 0x7e id and lands first.
            list.add("public static int[] " + styleable + " = { " + array + " };");
            int index = 0;
            for (String attr : sorted.values()) {
                // Each index is the attribute's position in the sorted array written just above,
                // so lookups by index match the array.
                list.add("public static int " + styleable + "_" + attr + " = " + index++ + ";");
            }
        }

        StringBuilder source = new StringBuilder();
        source.append("// Generated by aar-classes/tools/GenerateR.java from the R.txt of the AAR.\n");
        // The R class goes in the library's own package, as read from its manifest.
        source.append("package ").append(library.pkg()).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            source.append("    public static final class ").append(entry.getKey()).append(" {\n");
            for (String field : entry.getValue()) source.append("        ").append(field).append('\n');
            source.append("    }\n");
        }
        source.append("}\n");
        // For example, package androidx.core becomes androidx/core/R.java under the output
        // directory.
        Path file = out.resolve(library.pkg().replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        // Replaces any existing R.java from an earlier run.
        Files.writeString(file, source.toString());
    }

    /** The styleable whose name prefixes [field] (the longest, as names like A and A_B both exist). */
    private static String owner(String field, Map<String, List<String>> styleables) {
        // Keeps the longest matching name: for the field A_B_c with styleables A and A_B, both
        // match and A_B wins.
        String best = null;
        for (String name : styleables.keySet()) {
            if (field.startsWith(name + "_") && (best == null || name.length() > best.length())) best = name;
        }
        // Wrapped as unchecked because owner() declares no checked exception; it still ends the
        // run.
        if (best == null) throw new UncheckedIOException(new IOException("No styleable for " + field));
        return best;
    }
}
