/*
 * Deferred call that holds a k9.b_2 and an int index and, on invoke, passes both to A_2.y.
 */
package e9;

import kotlin.jvm.functions.Function0;

class y_2 implements Function0 {
   private final k9.b_2 a;
   private final int b;
   public y_2(k9.b_2 source, int index) {
      this.a = source;
      this.b = index;
   }
   @Override
   public Object invoke() {
      return A_2.y(this.a, this.b);
   }
}
