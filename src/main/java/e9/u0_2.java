/*
 * Deferred call that holds a v0_2 and then a v0_2.a_2, and on invoke passes them in that order to
 * v0_2.a_2.n.
 */
package e9;

import kotlin.jvm.functions.Function0;

class u0_2 implements Function0 {
   private final v0_2 a;
   private final v0_2.a_2 b;
   public u0_2(v0_2 owner, v0_2.a_2 kind) {
      this.a = owner;
      this.b = kind;
   }
   @Override
   public Object invoke() {
      return v0_2.a_2.n(this.a, this.b);
   }
}
