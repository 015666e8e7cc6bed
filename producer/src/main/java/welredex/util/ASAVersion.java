package welredex.util;

public class ASAVersion {

  /**
   * As compile-time constants, these are inlined into classes that read them, so those classes
   * need recompiling after any change.
   */
  public final static int ASA_MAJOR = 17;
  public final static int ASA_MINOR = 0;
  public final static int ASA_PATCH = 10;
  public final static int ASA_BUILD_NUM = 6127;  

  public final static String ASA_BETA_WORD = "";
  public final static int ASA_COPYRIGHT_YEAR = 2020;  
  public final static int ASA_CANONICAL = 1710;
}
