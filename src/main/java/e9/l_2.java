package e9;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A single implementer of this interface has to satisfy every listed function interface at once.
 */
public interface l_2 extends V8.a_2, Function1, V8.b_2, V8.c_2, V8.d_2, V8.e_2, V8.f_2, V8.g_2, V8.h_2, V8.i_2, V8.j_2, V8.k_2, Function2, V8.l_2, V8.m_2, V8.n_2, V8.o_2, V8.p_2, V8.q_2, V8.r_2, V8.s_2, V8.t_2, V8.u_2, b9.c_2 {

   /**
    * Static helpers that invoke call with zero to nine arguments.
    */
   abstract class a_2 {
      /**
       * Calls with no arguments, so it needs the zero-argument call overload.
       */
      public static Object a(final l_2 callable) {
         return callable.call();
      }

      /**
       * Every helper forwards its arguments to call in the order given and returns its result
       * untouched.
       */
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

      /**
       * Nine arguments is the most any helper takes; a longer call must invoke call directly.
       */
      public static Object j(final l_2 callable, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8, final Object arg9) {
         return callable.call(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
      }
   }
}
