/*
 * Deferred call that holds a y0_2 and, on invoke, returns y0_2.i applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class w0_2 implements Function0 {
   private final y0_2 a;
   public w0_2(y0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      return y0_2.i(this.a);
   }
}
