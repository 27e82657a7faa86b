/*
 * Shared stateless Function1 that casts its argument to Class and returns h_2.e of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class d_2 implements Function1 {
   public static final d_2 a = new d_2();

   public d_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return h_2.e((Class)clazz);
   }
}
