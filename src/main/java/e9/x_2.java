/*
 * Deferred call that holds a k9.c0_2 and, on invoke, returns A_2.x applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class x_2 implements Function0 {
   private final k9.c0_2 a;
   public x_2(k9.c0_2 scope) {
      this.a = scope;
   }
   @Override
   public Object invoke() {
      return A_2.x(this.a);
   }
}
