/* Stand-in for the RongCloud IM kit's extension registry, which cannot be had here. */
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {

    private static final RongExtensionManager sInstance = new RongExtensionManager();
    private final List<IExtensionModule> mModules = new ArrayList<>();

    public static RongExtensionManager getInstance() {
        return sInstance;
    }

    public void registerExtensionModule(IExtensionModule module) {
        mModules.add(module);
        module.onInit(null);
    }

    public List<IExtensionModule> getExtensionModules() {
        return mModules;
    }
}
