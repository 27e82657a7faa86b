/*
 * Deferred call that holds a B0_2 and, on invoke, returns B0_2.k0 applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class z0_2 implements Function0 {
   private final B0_2 a;
   public z0_2(B0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      return B0_2.k0(this.a);
   }
}
