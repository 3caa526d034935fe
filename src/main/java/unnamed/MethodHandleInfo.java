/*
 * Holds a MethodType, an int handleKind, a long artFieldOrMethod and two cache fields. The
 * no-argument constructor sets type to null and both numbers to zero, leaving the cache fields
 * unset.
 */
package unnamed;

import java.lang.invoke.MethodType;

public class MethodHandleInfo
{
  private final MethodType type;

  protected final int handleKind;
  protected final long artFieldOrMethod;

  private MethodHandleInfo cachedSpreadInvoker;
  private MethodType nominalType;

  public MethodHandleInfo()
  {
    type = null;
    handleKind = 0;
    artFieldOrMethod = 0;
  }
}
