// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function18
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface q_2<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, R> extends kotlin.jvm.functions.Function18<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, R> {
}
