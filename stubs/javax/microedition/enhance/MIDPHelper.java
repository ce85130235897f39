// Stand-in for the phone runtime's resource helper: b(cls, name) is Class.getResourceAsStream(name) as MIDP
// resolves it, looked up among the application's resources (the class given is always String's).
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
    /** The resource's stream, or null when there is none. A name starting with '/' is absolute, else relative to cls's package. */
    public static InputStream b(Class<?> cls, String name) {
        String pkg = cls.getPackageName().replace('.', '/');
        String path = name.startsWith("/") ? name.substring(1) : pkg.isEmpty() ? name : pkg + "/" + name;
        return MIDPHelper.class.getClassLoader().getResourceAsStream(path);
    }
}
