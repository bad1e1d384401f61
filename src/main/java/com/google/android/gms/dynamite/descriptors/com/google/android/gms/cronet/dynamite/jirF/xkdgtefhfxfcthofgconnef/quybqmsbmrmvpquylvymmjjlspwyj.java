/*
 * Holds nine public integer constants with fixed values and no behavior; nothing here computes or
 * changes them, so code that reads them gets compile-time constants copied in at build time.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.cronet.dynamite.jirF.xkdgtefhfxfcthofgconnef;

public final class quybqmsbmrmvpquylvymmjjlspwyj {
  public static final int HATXQRKEOI = 803651916;

  public static final int JWDTPVANDB = -721574127;

  public static final int GJIHBNDBNY = 1263413005;

  public static final int JDPAUXMNXO = 1643944255;

  public static final int KNPTTDLNKQ = 2004787735;

  public static final int SRJIFPGFBX = -903678690;

  public static final int DOEJDXGWZJ = -189239755;

  public static final int QSTRYKOGIW = -2085699568;

  public static final int GHONUPDBUC = 1770611014;
}
