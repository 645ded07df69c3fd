package net.zenvano.unity;

/**
 * Start-up state that the game sets before it hands control to the runtime.
 */
public class Loader {

    /** True when the runtime runs inside the editor rather than a built game. */
    public static boolean EDITOR = false;

    /** The loader that loaded the runtime; it becomes the parent of the plugins' class loader. */
    public static ClassLoader classloader = Loader.class.getClassLoader();
}
