// Stand-in for an R8-renamed name of the original app's dependency: Kotlin's Function0
// (see /work/shared/PROJECT.md); extends the served Kotlin type.
package V8;

public interface a_2<R> extends kotlin.jvm.functions.Function0<R> {
}
