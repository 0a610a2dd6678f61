// Stand-in for the camera library's exception for an operation cancelled by an inactive control.
package M;

public final class n_2 extends Exception {
    public n_2(String message) {
        super(message);
    }
}
