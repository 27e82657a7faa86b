/*
 * Deferred call that holds an i0_2 and, on invoke, returns i0_2.c0 applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class g0_2 implements Function0 {
   private final i0_2 a;
   public g0_2(i0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      return i0_2.c0(this.a);
   }
}
