/*
 * Deferred call that holds a v0_2.a_2 and, on invoke, returns v0_2.a_2.q applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class r0_2 implements Function0 {
   private final v0_2.a_2 a;
   public r0_2(v0_2.a_2 kind) {
      this.a = kind;
   }
   @Override
   public Object invoke() {
      return v0_2.a_2.q(this.a);
   }
}
