/*
 * Deferred call that holds a k0_2 and, on invoke, returns k0_2.p0 applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class j0_2 implements Function0 {
   private final k0_2 a;
   public j0_2(k0_2 handle) {
      this.a = handle;
   }
   @Override
   public Object invoke() {
      return k0_2.p0(this.a);
   }
}
