/*
 * Deferred call that holds an A_2 and, on invoke, returns A_2.p applied to it.
 */
package e9;

import kotlin.jvm.functions.Function0;

class q_2 implements Function0 {
   private final A_2 a;
   public q_2(A_2 receiver) {
      this.a = receiver;
   }
   @Override
   public Object invoke() {
      return A_2.p(this.a);
   }
}
