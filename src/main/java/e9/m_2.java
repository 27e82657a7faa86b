/*
 * Shared stateless Function1 that casts its argument to a reflect Method and returns n_2.a_2.c of
 * it.
 */
package e9;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;

class m_2 implements Function1 {
   public static final m_2 a = new m_2();

   public m_2() {
   }

   @Override
   public Object invoke(Object method) {
      return n_2.a_2.c((Method)method);
   }
}
