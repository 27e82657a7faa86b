/*
 * Shared stateless Function1 that casts its argument to Class and returns h_2.a of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class e_2 implements Function1 {
   public static final e_2 a = new e_2();

   public e_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return h_2.a((Class)clazz);
   }
}
