/*
 * Deferred call that holds an m0_2 and, on invoke, returns m0_2.p0 applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class l0_2 implements Function0 {
   private final m0_2 a;
   public l0_2(m0_2 handle) {
      this.a = handle;
   }
   @Override
   public Object invoke() {
      return m0_2.p0(this.a);
   }
}
