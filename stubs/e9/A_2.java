// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class A_2 {
   static Object A(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object B(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object Y(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object l(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object p(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object r(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object z(A_2 receiver) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object w(k9.c0_2 scope) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object x(k9.c0_2 scope) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object y(k9.b_2 source, int index) {
      throw new UnsupportedOperationException("stand-in");
   }
}
