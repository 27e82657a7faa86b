/*
 * Shared stateless Function1 that casts its argument to Class and returns n_2.b_2.c of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class o_2 implements Function1 {
   public static final o_2 a = new o_2();

   public o_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return n_2.b_2.c((Class)clazz);
   }
}
