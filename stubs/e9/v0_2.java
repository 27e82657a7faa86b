// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class v0_2 {
   static Object Q(v0_2 value) {
      throw new UnsupportedOperationException("stand-in");
   }

   static class a_2 {
      static Object m(v0_2 value) {
         throw new UnsupportedOperationException("stand-in");
      }
      static Object n(v0_2 owner, v0_2.a_2 kind) {
         throw new UnsupportedOperationException("stand-in");
      }
      static Object o(v0_2.a_2 kind) {
         throw new UnsupportedOperationException("stand-in");
      }
      static Object p(v0_2.a_2 kind, v0_2 owner) {
         throw new UnsupportedOperationException("stand-in");
      }
      static Object q(v0_2.a_2 kind) {
         throw new UnsupportedOperationException("stand-in");
      }
   }
}
