// Stand-in for an R8-renamed name of the original app's dependency: only the type that e9/y_2
// holds (no members are called on it).
package k9;

public class b_2 {
}
