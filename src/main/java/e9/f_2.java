/*
 * Shared stateless Function1 that casts its argument to Class and returns h_2.c of it.
 */
package e9;

import kotlin.jvm.functions.Function1;

class f_2 implements Function1 {
   public static final f_2 a = new f_2();

   public f_2() {
   }

   @Override
   public Object invoke(Object clazz) {
      return h_2.c((Class)clazz);
   }
}
