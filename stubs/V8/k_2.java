// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function12
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface k_2<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, R> extends kotlin.jvm.functions.Function12<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, R> {
}
