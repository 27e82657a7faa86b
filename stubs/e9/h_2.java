// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

class h_2 {
   static Object a(Class clazz) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object b(Class clazz) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object c(Class clazz) {
      throw new UnsupportedOperationException("stand-in");
   }
   static Object e(Class clazz) {
      throw new UnsupportedOperationException("stand-in");
   }
}
