// Stand-in for a camera capture session (the camera is a device): keeps the options applied to it.
package C;

public final class C1_2 {
    public final E.e_2 options = new E.e_2();
}
