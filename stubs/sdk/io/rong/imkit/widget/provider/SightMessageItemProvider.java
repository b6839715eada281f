/* Stand-in for the RongCloud IM kit's short-video message view, which cannot be had here; the stand-in's conversation shows text only. */
package io.rong.imkit.widget.provider;

public class SightMessageItemProvider {
}
