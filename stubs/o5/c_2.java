// Stand-in for the Flutter engine's plugin type.
package o5;

public interface c_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);
}
