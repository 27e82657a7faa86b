package e9;

/**
 * Zero-argument callback bound to one y0_2 when it is constructed.
 */
class x0_2 implements V8.a_2 {
   private final y0_2 a;
   public x0_2(y0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      // Each invoke calls y0_2.c again; the result is not stored.
      return y0_2.c(this.a);
   }
}
