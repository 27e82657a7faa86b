/*
 * Deferred call that holds a v0_2 and, on invoke, returns v0_2.Q applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class p0_2 implements Function0 {
   private final v0_2 a;
   public p0_2(v0_2 value) {
      this.a = value;
   }
   @Override
   public Object invoke() {
      return v0_2.Q(this.a);
   }
}
