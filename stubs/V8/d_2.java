// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function5
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface d_2<P1, P2, P3, P4, P5, R> extends kotlin.jvm.functions.Function5<P1, P2, P3, P4, P5, R> {
}
