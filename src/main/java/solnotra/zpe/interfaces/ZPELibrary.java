/*
 * Plugin library contract supplying named custom functions and structure classes, and reporting
 * which operating systems it supports.
 */
package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPEStructure;

import java.util.Map;

public interface ZPELibrary extends ZPEPluginSuperClass {

  Map<String, ZPECustomFunction> getFunctions();

  Map<String, Class<? extends ZPEStructure>> getObjects();

  boolean supportsWindows();

  boolean supportsMacOs();

  boolean supportsLinux();


}
