// Stand-in for the camera library's session config; e is its option bundle.
package C;

public final class f2_2 {
    public final E.e_2 e;

    public f2_2(E.e_2 e) {
        this.e = e;
    }
}
