/*
 * Deferred call that holds an o0_2 and, on invoke, returns o0_2.q0 applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class n0_2 implements Function0 {
   private final o0_2 a;
   public n0_2(o0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      return o0_2.q0(this.a);
   }
}
