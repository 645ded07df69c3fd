/*
 * Holds a console main entry and test methods that print to both output streams or call the native
 * CreateGameObject methods, one of them with the fixed name "HelloFromJava".
 */
package net.zenvano.unity.runtime;

public class RisingWorld {

    public static void main(String[] args) {
        System.out.println("Test");
    }

    public static void TestFunction2() {
        CreateGameObjectSimple();
    }

    public static void TestFunction3() {
        CreateGameObject("HelloFromJava");
    }

    public static void TestFunction4() {
        System.out.println("TestFunction45");
        System.err.println("TestFunction45err");
        // The exception is only printed, never thrown.
        NullPointerException e = new NullPointerException("etst");
        e.printStackTrace();
    }

    public static native void CreateGameObjectSimple();

    public static native void CreateGameObject(String name);
}
