// Stand-in for the camera library's camera control: activated with a session, deactivated by b().
package C;

public interface t1_2 {
    void c(C1_2 session);

    void b();
}
