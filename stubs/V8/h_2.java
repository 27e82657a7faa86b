// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function9
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface h_2<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> extends kotlin.jvm.functions.Function9<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> {
}
