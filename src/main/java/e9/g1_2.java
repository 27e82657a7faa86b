/*
 * Shared stateless Function1 that casts its argument to Class and returns h1_2.a of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class g1_2 implements Function1 {
   public static final g1_2 a = new g1_2();

   public g1_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return h1_2.a((Class)clazz);
   }
}
