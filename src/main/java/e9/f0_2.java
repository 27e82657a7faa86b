/*
 * Deferred call that holds an i0_2 and a String and, on invoke, passes both in that order to
 * i0_2.i0.
 */
package e9;

import kotlin.jvm.functions.Function0;

class f0_2 implements Function0 {
   private final i0_2 a;
   private final String b;
   public f0_2(i0_2 owner, String name) {
      this.a = owner;
      this.b = name;
   }
   @Override
   public Object invoke() {
      return i0_2.i0(this.a, this.b);
   }
}
