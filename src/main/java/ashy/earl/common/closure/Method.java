/*
 * Base for typed method wrappers. Each one records the declaring class, a name, and an id drawn
 * from a process-wide counter, and subclasses implement run against a params holder. The u
 * overloads unbox nullable wrapper values, mapping null to false or zero.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method<Target, Return, Params extends Param, Error extends Throwable> {
    public abstract Return run(final Target target, @NonNull final Params param) throws Error;
    
    public final Class<Target> clazz;
    public final String methodName;
    public final int id;
    
    /**
     * Synchronized so that concurrent constructions never share an id. The first Method built gets
     * 0, the next gets 1, and so on.
     */
    private static synchronized int nextMethodId() {
        return sLastMethodId++;
    }
    
    protected Method(Class<Target> clazz, String methodName) {
        this.clazz = clazz;
        this.methodName = methodName;
        this.id = nextMethodId();
    }
    
    private static int sLastMethodId;
    
    public static boolean u(Boolean value) {
        return value == null ? false : value;
    }
    
    public static byte u(Byte value) {
        return value == null ? (byte) 0 : value;
    }
    
    public static char u(Character value) {
        return value == null ? (char) 0 : value;
    }
    
    public static int u(Integer value) {
        return value == null ? 0 : value;
    }
    
    public static long u(Long value) {
        return value == null ? 0L : value;
    }
    
    public static float u(Float value) {
        return value == null ? 0.0f : value;
    }
    
    public static double u(Double value) {
        return value == null ? 0.0 : value;
    }
}
