// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function4
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface c_2<P1, P2, P3, P4, R> extends kotlin.jvm.functions.Function4<P1, P2, P3, P4, R> {
}
