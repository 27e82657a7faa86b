// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function3
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface b_2<P1, P2, P3, R> extends kotlin.jvm.functions.Function3<P1, P2, P3, R> {
}
