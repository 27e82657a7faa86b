// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class B0_2 {
   static Object k0(B0_2 owner) {
      throw new UnsupportedOperationException("stand-in");
   }
}
