/*
 * Stands in for the Windows look-and-feel tree UI of the JDK, which Linux JDKs lack (and which
 * JDK 9+ does not export where it exists). ManagePolicyPanel subclasses it for any look and feel
 * not named "Metal"; this plain BasicTreeUI gives it the same protected painting API.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;

public class WindowsTreeUI extends BasicTreeUI {
}
