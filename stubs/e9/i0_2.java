// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class i0_2 {
   static Object c0(i0_2 owner) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object h0(i0_2 owner) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object i0(i0_2 owner, String name) {
      throw new UnsupportedOperationException("stand-in");
   }
}
