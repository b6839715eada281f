/* Stand-in for the RongCloud IM kit's CombineLocationPlugin, which cannot be had here; the stand-in's input bar has no panel. */
package io.rong.imkit.plugin;

public class CombineLocationPlugin implements IPluginModule {
}
