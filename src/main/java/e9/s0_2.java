/*
 * Deferred call that holds a v0_2.a_2 and a v0_2 and, on invoke, passes them in that order to
 * v0_2.a_2.p.
 */
package e9;

import kotlin.jvm.functions.Function0;

class s0_2 implements Function0 {
   private final v0_2.a_2 a;
   private final v0_2 b;
   public s0_2(v0_2.a_2 kind, v0_2 owner) {
      this.a = kind;
      this.b = owner;
   }
   @Override
   public Object invoke() {
      return v0_2.a_2.p(this.a, this.b);
   }
}
