/*
 * Stand-in for HtmlSpanner's ImageHandler: the handler of image tags, which subclasses load.
 */
package net.nightwhistler.htmlspanner.handlers;

import net.nightwhistler.htmlspanner.TagNodeHandler;

public abstract class ImageHandler extends TagNodeHandler {
}
