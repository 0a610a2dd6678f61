// Stand-in for the camera library's session listener, handed in by the camera's owner.
package C;

public interface i0_2 {
    void c(y.a_2 camera);

    void b(y.a_2 camera, E.e_2 config);
}
