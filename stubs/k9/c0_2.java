// Stand-in for an R8-renamed name of the original app's dependency: only the type that e9/w_2 and
// e9/x_2 hold (no members are called on it).
package k9;

public class c0_2 {
}
