// Stand-in for an R8-renamed name of the original app's dependency: only the members e9/* call.
// No job reaches them; each throws, since the original behaviour is not part of this project.
package e9;

import java.lang.reflect.Method;

class n_2 {
   static class a_2 {
      static Object c(Method method) {
         throw new UnsupportedOperationException("stand-in");
      }
   }

   static class b_2 {
      static Object c(Class clazz) {
         throw new UnsupportedOperationException("stand-in");
      }
   }
}
