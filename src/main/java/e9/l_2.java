/*
 * Declares one function type that is also every Kotlin FunctionN interface from zero to twenty-two
 * parameters and a KFunction, so one object can be passed wherever any of them is expected. The
 * nested a_2 holds static helpers, one per argument count from zero to nine. Each helper forwards
 * its arguments to the reflective call of KFunction and returns that result unchanged.
 */
package e9;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function8;
import kotlin.jvm.functions.Function9;
import kotlin.jvm.functions.Function10;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function12;
import kotlin.jvm.functions.Function13;
import kotlin.jvm.functions.Function14;
import kotlin.jvm.functions.Function15;
import kotlin.jvm.functions.Function16;
import kotlin.jvm.functions.Function17;
import kotlin.jvm.functions.Function18;
import kotlin.jvm.functions.Function19;
import kotlin.jvm.functions.Function20;
import kotlin.jvm.functions.Function21;
import kotlin.jvm.functions.Function22;
import kotlin.reflect.KFunction;

/**
 * Each FunctionN declares its own invoke with a different parameter count, so an implementing
 * class must supply all twenty-three invoke overloads as well as the KFunction members.
 */
public interface l_2 extends Function0, Function1, Function3, Function4, Function5, Function6, Function7, Function8, Function9, Function10, Function11, Function12, Function2, Function13, Function14, Function15, Function16, Function17, Function18, Function19, Function20, Function21, Function22, KFunction {

   /**
    * Abstract and holding only static methods, so it cannot be instantiated directly; it serves as
    * a table of calls keyed by argument count.
    */
   abstract class a_2 {
      /**
       * The helper letter follows the argument count: a takes none, e takes four, j takes nine.
       * Each one packs its parameters into the vararg array that call expects.
       */
      public static Object a(final l_2 callable) {
         // A null callable throws NullPointerException here, and any exception thrown by call
         // passes out unchanged.
         return callable.call();
      }

      public static Object b(final l_2 callable, final Object arg1) {
         return callable.call(arg1);
      }

      public static Object c(final l_2 callable, final Object arg1, final Object arg2) {
         return callable.call(arg1, arg2);
      }

      public static Object d(final l_2 callable, final Object arg1, final Object arg2, final Object arg3) {
         return callable.call(arg1, arg2, arg3);
      }

      public static Object e(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
         return callable.call(arg1, arg2, arg3, arg4);
      }

      public static Object f(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
         return callable.call(arg1, arg2, arg3, arg4, arg5);
      }

      public static Object g(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
         return callable.call(arg1, arg2, arg3, arg4, arg5, arg6);
      }

      public static Object h(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7) {
         return callable.call(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
      }

      public static Object i(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8) {
         return callable.call(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
      }

      public static Object j(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8, final Object arg9) {
         // Nine arguments is the most any helper here accepts.
         return callable.call(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
      }
   }
}
