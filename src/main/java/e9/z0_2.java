package e9;

/**
 * Zero-argument callback bound to one B0_2 when it is constructed.
 */
class z0_2 implements V8.a_2 {
   private final B0_2 a;
   public z0_2(B0_2 owner) {
      this.a = owner;
   }
   @Override
   public Object invoke() {
      // Each invoke calls B0_2.k0 again; the result is not stored.
      return B0_2.k0(this.a);
   }
}
