import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Build step. The app is compiled against android-all, the whole framework, where Context's
 * hidden getUser() is visible; the SDK the app was written for hides it, so GlobalContext.getUser()
 * clashes with it only here. This writes Context and ContextWrapper without that method into a
 * folder that javac reads before android-all. Runs are untouched: they use the framework as it is.
 * Usage: java -cp asm.jar HideSystemApi.java android-all.jar out-dir
 */
public class HideSystemApi {
    public static void main(String[] args) throws Exception {
        try (ZipFile framework = new ZipFile(args[0])) {
            for (String name : new String[]{"android/content/Context", "android/content/ContextWrapper"}) {
                byte[] in = framework.getInputStream(framework.getEntry(name + ".class")).readAllBytes();
                ClassWriter out = new ClassWriter(0);
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, out) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                        if (method.equals("getUser") && desc.equals("()Landroid/os/UserHandle;")) {
                            return null;
                        }
                        return super.visitMethod(access, method, desc, sig, exceptions);
                    }
                }, 0);
                Path file = Paths.get(args[1], name + ".class");
                Files.createDirectories(file.getParent());
                Files.write(file, out.toByteArray());
            }
        }
    }
}
