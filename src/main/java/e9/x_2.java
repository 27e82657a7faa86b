package e9;

/**
 * Captures a k9.c0_2 and later passes it to A_2.x.
 */
class x_2 implements V8.a_2 {
   private final k9.c0_2 a;
   public x_2(k9.c0_2 scope) {
      this.a = scope;
   }
   @Override
   public Object invoke() {
      // This is a static call on A_2; no A_2 instance is captured.
      return A_2.x(this.a);
   }
}
