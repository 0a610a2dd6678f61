// Stand-in for the Flutter engine's activity plugin binding.
package p5;

public interface b_2 {
}
