/*
 * Shared stateless Function1 that casts its argument to Class and returns h_2.b of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class g_2 implements Function1 {
   public static final g_2 a = new g_2();

   public g_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return h_2.b((Class)clazz);
   }
}
