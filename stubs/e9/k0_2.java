// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class k0_2 {
   static Object p0(k0_2 handle) {
      throw new UnsupportedOperationException("stand-in");
   }
}
