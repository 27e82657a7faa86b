/*
 * Deferred call that holds a d0_2 and, on invoke, returns d0_2.b_2.c applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class e0_2 implements Function0 {
   private final d0_2 a;
   public e0_2(d0_2 provider) {
      this.a = provider;
   }
   @Override
   public Object invoke() {
      return d0_2.b_2.c(this.a);
   }
}
