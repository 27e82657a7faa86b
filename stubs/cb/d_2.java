// Stand-in for an R8-renamed name of the original app's dependency: the mode enum that eb/b_2
// picks from; only the constants it uses.
package cb;

public enum d_2 {
  ENCRYPTION,
  DECRYPTION
}
