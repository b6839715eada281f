/* Stand-in for the RongCloud IM kit's FilePlugin, which cannot be had here; the stand-in's input bar has no panel. */
package io.rong.imkit.widget.provider;

import io.rong.imkit.plugin.IPluginModule;

public class FilePlugin implements IPluginModule {
}
