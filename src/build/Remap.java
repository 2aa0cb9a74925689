// Jetifies android-maps-extensions at build time: the library was compiled against the old support
// library, so its two support-library references are rewritten to their androidx classes.
// Usage: java -cp <asm jars> Remap.java <classes.jar> <output folder>
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites the type names in every class of a jar and copies its other entries unchanged into a
 * folder tree.
 */
public class Remap {
    /**
     * Keys and values are internal names with slashes, the form ASM passes to the remapper.
     */
    static final Map<String, String> NAMES = Map.of(
            "android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity",
            "android/support/v4/util/LruCache", "androidx/collection/LruCache");

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                if (NAMES.containsKey(name)) return NAMES.get(name);
                // Any other support-library name stops the run with an exception, so no class is
                // written still pointing at a support class no mapping covers.
                if (name.startsWith("android/support/")) throw new IllegalStateException("Unmapped " + name);
                return name;
            }
        };
        // args[0] is the jar to read; args[1] is the folder that receives each entry under its own
        // path.
        try (ZipFile jar = new ZipFile(args[0])) {
            for (ZipEntry entry : java.util.Collections.list(jar.entries())) {
                // Directory entries are skipped because createDirectories below makes each parent;
                // the manifest is left out of the output.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) continue;
                Path out = Path.of(args[1], entry.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    byte[] bytes = in.readAllBytes();
                    if (entry.getName().endsWith(".class")) {
                        // Flag 0 makes ASM copy frames and maximum stack sizes as read, which
                        // suffices because only names change.
                        ClassWriter writer = new ClassWriter(0);
                        new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                        bytes = writer.toByteArray();
                    }
                    // Entries that are not classes are written byte for byte.
                    Files.write(out, bytes);
                }
            }
        }
    }
}
