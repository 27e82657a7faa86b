// Stand-in for an R8-renamed name of the original app's dependency: a function type that declares
// call(Object...) as kotlin.reflect's KFunction does; extends the served Kotlin type.
package b9;

public interface c_2<R> extends kotlin.reflect.KFunction<R> {
}
